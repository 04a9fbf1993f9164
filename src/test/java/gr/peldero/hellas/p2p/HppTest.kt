/*
 * Plain JUnit with no Robolectric. Frames and L4 messages are built with the Hpp builders and fed
 * back through parseFrame and parseL4. Each assertion checks whether the input is refused (null)
 * or accepted with a field cut, dropped or replaced.
 */
package gr.peldero.hellas.p2p

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HppTest {
    @Test
    fun framesRoundTripAndOversizedOrForeignFramesAreRefused() {
        val hello = Hpp.parseFrame(Hpp.hello("dev1", "1234")) as Hpp.Frame.Hello
        assertEquals("dev1", hello.dev)
        assertTrue(Hpp.versionOk(hello))
        assertFalse(Hpp.versionOk(hello.copy(minv = 2, maxv = 3)))
        val mls = Hpp.parseFrame(Hpp.mls("id1", "g1", "payload")) as Hpp.Frame.Mls
        assertEquals("payload", mls.m)
        // ack with false parses with st set to "ok".
        assertEquals("ok", (Hpp.parseFrame(Hpp.ack("id1", false)) as Hpp.Frame.Ack).st)
        // An mls frame with an empty payload is refused.
        assertNull(Hpp.parseFrame(Hpp.mls("id1", "g1", "")))
        assertNull(Hpp.parseFrame("""{"hpp":2,"k":"ping"}"""))
        assertNull(Hpp.parseFrame("""{"hpp":1,"k":"nope"}"""))
        // The cap counts UTF-8 bytes: 40,000 two-byte letters exceed 64 KiB.
        val big = Hpp.mls("id1", "g1", "α".repeat(40_000))
        assertNull(Hpp.parseFrame(big))
        // The second argument raises the cap to 262,144 bytes, so the same frame of about 80,000
        // bytes is accepted.
        assertTrue(Hpp.parseFrame(big, 256 * 1024) is Hpp.Frame.Mls)
    }

    @Test
    fun l4LimitsAreEnforced() {
        val text = Hpp.parseL4(Hpp.text("m1", "δες https://a.example/x.", reply = "bad id!").toString()) as Hpp.L4.Text
        // A malformed reply id is dropped to null and the text is kept, while a malformed mid
        // (next line) refuses the whole message.
        assertNull(text.reply)
        assertNull(Hpp.parseL4(Hpp.text("bad mid!", "x").toString()))
        // A message without t is refused, but an unknown t is kept as Unknown.
        assertNull(Hpp.parseL4("""{"mid":"m1"}"""))
        assertTrue(Hpp.parseL4("""{"t":"future","mid":"m1"}""") is Hpp.L4.Unknown)
        // Timers: only the listed values.
        assertTrue(Hpp.parseL4(Hpp.timer(3600).toString()) is Hpp.L4.Timer)
        // 3600 is on the list, 60 is not.
        assertNull(Hpp.parseL4(Hpp.timer(60).toString()))
        // Reactions: emoji at most 16 chars, target at most 64.
        assertNull(Hpp.parseL4(Hpp.react("m1", "x".repeat(17), true).toString()))
        assertNull(Hpp.parseL4(Hpp.redact("a".repeat(65)).toString()))
        assertNull(Hpp.parseL4(Hpp.edit("m1", "  ").toString()))
        // Files: size, chunk count, sha form; names lose their separators; voicemail needs audio.
        val sha = "a".repeat(64)
        // Slashes become underscores, and the requested 500 s duration comes back as
        // VOICEMAIL_MAX_S.
        val meta = Hpp.parseL4(Hpp.fileMeta("f1", "../etc/x", 10, "audio/ogg", sha, 1, true, 500).toString()) as Hpp.L4.FileMeta
        assertEquals(".._etc_x", meta.name)
        assertEquals(Hpp.VOICEMAIL_MAX_S, meta.dur)
        // A voicemail flag on image/png is dropped to false and the message is kept.
        assertFalse((Hpp.parseL4(Hpp.fileMeta("f1", "a", 10, "image/png", sha, 1, true, 5).toString()) as Hpp.L4.FileMeta).voicemail)
        assertNull(Hpp.parseL4(Hpp.fileMeta("f1", "a", Hpp.MAX_FILE + 1, "x", sha, 1).toString()))
        // Uppercase hex is refused, so the sha must be lowercase.
        assertNull(Hpp.parseL4(Hpp.fileMeta("f1", "a", 10, "x", sha.uppercase(), 1).toString()))
        assertNull(Hpp.parseL4(Hpp.fileMeta("f1", "a", 10, "x", sha, Hpp.MAX_FILE_CHUNKS + 1).toString()))
        // Chunk indexes run from 0 to MAX_FILE_CHUNKS - 1.
        assertNull(Hpp.parseL4(Hpp.fileChunk("f1", Hpp.MAX_FILE_CHUNKS, "QQ==").toString()))
        assertNull(Hpp.parseL4(Hpp.fileChunk("f1", 0, "A".repeat(Hpp.MAX_PLAINTEXT + 9)).toString()))
        // Profiles: avatar must be base64 within its cap; status is cut.
        assertNull(Hpp.parseL4(Hpp.profile("s", "not base64!", 1).toString()))
        // A 200-character status is cut to 140 instead of being refused.
        assertEquals(140, (Hpp.parseL4(Hpp.profile("s".repeat(200), null, 1).toString()) as Hpp.L4.Profile).status.length)
        // Only call signalling may go over the server socket.
        val rtc = Hpp.parseL4(JSONObject().put("t", "rtc.offer").put("cid", "c1").toString())!!
        assertTrue(Hpp.allowedOverWss(rtc))
        assertFalse(Hpp.allowedOverWss(Hpp.parseL4(Hpp.typing(true).toString())!!))
        // An rtc.offer without cid is refused.
        assertNull(Hpp.parseL4(JSONObject().put("t", "rtc.offer").toString()))
    }
}
