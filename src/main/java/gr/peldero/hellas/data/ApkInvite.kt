package gr.peldero.hellas.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the invite token stored as an ID-value pair inside the APK Signing Block of the
 * installed APK.
 *
 * Read-only, never writes the file.
 */
object ApkInvite {
    /**
     * Compared with the ID field of each ID-value pair in the signing block.
     */
    const val BLOCK_ID = 1397048626 // 0x53454532
    private val MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)
    private const val EOCD_SIG = 0x06054b50

    /**
     * Any failure, whether a missing file, an I/O error or a malformed block, comes back as null.
     */
    fun read(ctx: Context): String? =
        runCatching { readFile(File(ctx.applicationInfo.sourceDir)) }.getOrNull()

    @Throws(IOException::class)
    fun readFile(apk: File): String? =
        RandomAccessFile(apk, "r").use { raf ->
            val fileLen = raf.length()

            // 1. EOCD: search the tail (22-byte record plus the longest possible zip comment)
            //    backwards for its signature.
            val tailLen = minOf(fileLen, 22L + 0xFFFF).toInt()
            val tail = ByteArray(tailLen)
            raf.seek(fileLen - tailLen)
            raf.readFully(tail)
            val tb = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
            var off = -1
            // The scan runs from the end backwards, so the signature nearest the end wins. A file
            // shorter than 22 bytes gives an empty range and so null.
            for (i in tailLen - 22 downTo 0) {
                if (tb.getInt(i) == EOCD_SIG) { off = i; break }
            }
            if (off < 0) return null

            // 2. EOCD's cd-start field == the byte right after the APK Signing Block.
            val cdStart = tb.getInt(off + 16).toLong() and 0xFFFFFFFFL
            // At least 32 bytes must precede the CD so the 24-byte footer read below stays inside
            // the file.
            if (cdStart < 32) return null
            val blockEnd = cdStart

            // 3. Footer is the 24 bytes immediately preceding the CD.
            val footer = ByteArray(24)
            raf.seek(blockEnd - 24)
            raf.readFully(footer)
            if (!MAGIC.contentEquals(footer.copyOfRange(8, 24))) return null
            val sizeOfBlock = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()
            // Size-before-allocate: reject implausible sizes before trusting this field for a read.
            if (sizeOfBlock < 24 || sizeOfBlock > 16L * 1024 * 1024) return null

            // 4. Walk pairs looking for our ID — a block carries every scheme's blob.
            val start = blockEnd - sizeOfBlock
            val block = ByteArray((sizeOfBlock - 24).toInt())
            raf.seek(start)
            raf.readFully(block)
            val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
            // 12 bytes is the smallest pair header: an 8-byte length and a 4-byte ID.
            while (bb.remaining() >= 12) {
                val len = bb.getLong()
                // len covers the 4-byte ID plus the value. Anything shorter, or running past the
                // block, ends the search.
                if (len < 4 || len > bb.remaining()) return null // malformed — give up
                val id = bb.getInt()
                val value = ByteArray((len - 4).toInt()); bb.get(value)
                if (id == BLOCK_ID) {
                    val s = String(value, Charsets.UTF_8).trim()
                    // A token is accepted only at 16 to 128 characters of letters, digits, '-' or
                    // '_'. Otherwise the result is null.
                    return if (s.length in 16..128 && s.all { it.isLetterOrDigit() || it == '-' || it == '_' })
                        s
                    else
                        null
                }
            }
            null
        }
}
