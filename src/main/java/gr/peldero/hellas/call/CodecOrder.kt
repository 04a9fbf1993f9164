package gr.peldero.hellas.call

import java.util.Locale

/**
 * Codec policy for the call SDP: orders and filters codecs by name/params and
 * adjusts the H264/H265 levels offered in fmtp lines.
 * These policies are pure functions over codec names/params.
 */
object CodecOrder {

    /** Prefer H264 with packetization-mode=1 (constrained baseline first) before the other codecs. */
    fun <T> preferH264(codecs: List<T>, name: (T) -> String, params: (T) -> Map<String, String>): List<T> {
        fun rank(o: T): Int {
            if (!name(o).equals("H264", true)) return 3
            val p = params(o)
            val pm1 = p["packetization-mode"] == "1"
            val pli = p["profile-level-id"].orEmpty().lowercase()
            val cb = pli.startsWith("42e0") || pli.startsWith("4200")
            return when {
                pm1 && cb -> 0
                pm1 -> 1
                else -> 2
            }
        }
        // The input index breaks rank ties, so codecs of equal rank keep their original order.
        return codecs.withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index })).map { it.value }
    }

    /** Put RED, then Opus, ahead of the other codecs. */
    fun <T> preferRed(codecs: List<T>, name: (T) -> String): List<T> {
        fun rank(o: T): Int = when {
            name(o).equals("red", true) -> 0
            name(o).equals("opus", true) -> 1
            else -> 2
        }
        return codecs.withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index })).map { it.value }
    }

    /** Debug: the video codecs in the SDP's video section + the H26x fmtp parameters. */
    fun videoSummary(sdp: String): String {
        // Without a video section this gives "" and "—"; otherwise the section runs to the next m=
        // line or to the end.
        val sec = sdp.substringAfter("m=video", "").substringBefore("\r\nm=")
        if (sec.isEmpty()) return "—"
        val names = Regex("""a=rtpmap:(\d+) ([A-Za-z0-9-]+)/""").findAll(sec)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // The m-line text begins with a space, so " 9 UDP/TLS/RTP/SAVPF 96 97" splits into ["",
        // "9", proto, "96", "97"]; dropping three leaves the payload types.
        val pt = sec.substringBefore("\r\n").split(" ").drop(3)
            .mapNotNull { names[it] }.filterNot { it == "rtx" }.distinct()
        val fmtp = Regex("""a=fmtp:(\d+) ([^\r\n]*)""").findAll(sec)
            .filter { names[it.groupValues[1]]?.startsWith("H26") == true }
            .joinToString(" | ") { "${names[it.groupValues[1]]}:${it.groupValues[2]}" }
        return "${pt.joinToString(",")} · $fmtp"
    }

    /** Move HEVC after the other codecs, keeping their relative order. */
    fun <T> hevcLast(codecs: List<T>, name: (T) -> String): List<T> =
        codecs.withIndex().sortedWith(
            compareBy({ if (name(it.value).equals("H265", true)) 1 else 0 }, { it.index }),
        ).map { it.value }

    /** Keep only HEVC plus its retransmission/FEC companions. */
    fun <T> onlyHevc(codecs: List<T>, name: (T) -> String): List<T> =
        codecs.filter { name(it).lowercase() in setOf("h265", "rtx", "red", "ulpfec") || name(it).lowercase().startsWith("flexfec") }

    /** Prefer HEVC while retaining the remaining codecs as fallback. */
    fun <T> preferHevc(codecs: List<T>, name: (T) -> String): List<T> =
        codecs.withIndex().sortedWith(
            compareBy({ if (name(it.value).equals("H265", true)) 0 else 1 }, { it.index }),
        ).map { it.value }

    fun <T> withoutName(codecs: List<T>, codec: String, name: (T) -> String): List<T> =
        codecs.filterNot { name(it).equals(codec, true) }

    fun raiseH265Level(sdp: String): String {
        val pts = Regex("""a=rtpmap:(\d+) H265/90000""").findAll(sdp).map { it.groupValues[1] }.toSet()
        if (pts.isEmpty()) return sdp
        // Only fmtp lines of H265/90000 payload types change; rejoining on CRLF leaves all other
        // lines as they were.
        return sdp.split("\r\n").joinToString("\r\n") { line ->
            val m = Regex("""^a=fmtp:(\d+) (.*)$""").find(line)
            if (m == null || m.groupValues[1] !in pts) return@joinToString line
            // An H265 fmtp line without any level-id gets ";level-id=120" appended.
            if (!line.contains("level-id=")) line.plus(";level-id=120")
            else line.replace(Regex("(?<![a-z-])level-id=(\\d+)")) {
                if (it.groupValues[1].toInt() < HEVC_LEVEL_4_0) "level-id=120" else it.value
            }
        }
    }

    fun h265Level(sdp: String): Int {
        val pts = Regex("""a=rtpmap:(\d+) H265/90000""").findAll(sdp).map { it.groupValues[1] }.toSet()
        if (pts.isEmpty()) return 0
        // An H265 payload with no fmtp or no level-id counts as 93; the space after $pt keeps pt 9
        // from matching fmtp 96.
        return pts.maxOf { pt ->
            Regex("""a=fmtp:$pt ([^\r\n]*)""").find(sdp)?.groupValues?.get(1)
                ?.let { Regex("""(?<![a-z-])level-id=(\d+)""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                ?: HEVC_LEVEL_DEFAULT
        }
    }

    const val HEVC_LEVEL_DEFAULT = 93
    const val HEVC_LEVEL_4_0 = 120
    const val LEVEL_4_0 = 40

    /** Raise the H264 profile-level of constrained-baseline fmtp lines to at least 4.0. */
    fun raiseH264Level(sdp: String): String {
        val pts = Regex("""a=rtpmap:(\d+) H264/90000""").findAll(sdp).map { it.groupValues[1] }.toSet()
        if (pts.isEmpty()) return sdp
        return sdp.split("\r\n").joinToString("\r\n") { line ->
            val m = Regex("""^a=fmtp:(\d+) (.*)$""").find(line)
            if (m == null || m.groupValues[1] !in pts) return@joinToString line
            // The last two hex digits are the level: 42e01f has 0x1f = 31 < 0x28 = 40, so it
            // becomes 42e028. Other profiles are left alone.
            line.replace(Regex("profile-level-id=(42e0|4200)([0-9a-fA-F]{2})")) {
                if (it.groupValues[2].toInt(16) < LEVEL_4_0) "profile-level-id=${it.groupValues[1]}28" else it.value
            }
        }
    }

    /** Highest H264 level offered with packetization-mode=1; 0 if none. */
    fun h264Level(sdp: String): Int {
        val pts = Regex("""a=rtpmap:(\d+) H264/90000""").findAll(sdp).map { it.groupValues[1] }.toSet()
        var max = 0
        for (m in Regex("""a=fmtp:(\d+) ([^\r\n]*)""").findAll(sdp)) {
            if (m.groupValues[1] !in pts) continue
            val params = m.groupValues[2]
            if (!params.contains("packetization-mode=1")) continue
            // The level is the last byte read as hex, so 42e01f yields 31, on the same scale as
            // LEVEL_4_0.
            val lvl = Regex("""profile-level-id=[0-9a-fA-F]{4}([0-9a-fA-F]{2})""").find(params)
                ?.groupValues?.get(1)?.toIntOrNull(16) ?: continue
            max = maxOf(max, lvl)
        }
        return max
    }
}
