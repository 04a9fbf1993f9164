/*
 * Tests the chat's date labels and message previews against fixed local times. The first test
 * walks day boundaries across a year end for sameDay, dayLabel, listTimeLabel and chatTimeLabel.
 * The second checks what previewText shows for text, documents, photos, voice notes, deleted
 * messages and link previews, and what presenceText shows.
 */
package gr.peldero.hellas.ui.screens

import java.util.Calendar

import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.FileInfo
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.p2p.LinkPreview
import gr.peldero.hellas.ui.components.presenceText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatLabelsTest {
    /**
     * Calendar months start at 0, hence mo - 1; clear() runs first so that no field of the current
     * time leaks into the instant.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int = 12, mi: Int = 0, s: Int = 0, ms: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi, s); set(Calendar.MILLISECOND, ms) }.timeInMillis

    @Test
    fun daysAndTimesTurnAtMidnightAndAtTheYearEnd() {
        val newYear = at(2025, 1, 1, 0, 0, 30)
        val lastMsOfYear = at(2024, 12, 31, 23, 59, 59, 999)
        assertFalse(sameDay(lastMsOfYear, at(2025, 1, 1, 0, 0)))
        assertTrue(sameDay(at(2025, 1, 1, 0, 0), at(2025, 1, 1, 23, 59)))
        // Same month and day one year apart must not count as the same day.
        assertFalse(sameDay(at(2024, 3, 1), at(2025, 3, 1)))   // same day of year, other year

        assertEquals("Σήμερα", dayLabel(at(2025, 1, 1, 0, 0), newYear))
        assertEquals("Χθες", dayLabel(lastMsOfYear, newYear))
        // A day in another year gets the year added; a day in the same year shows only day and
        // month.
        assertEquals("30 Δεκεμβρίου 2024", dayLabel(at(2024, 12, 30), newYear))
        assertEquals("5 Μαρτίου", dayLabel(at(2025, 3, 5), at(2025, 6, 1)))

        // In the chat list, today shows the time, yesterday shows Χθες, an earlier day this year
        // shows dd/MM and another year shows dd/MM/yy.
        assertEquals("00:00", listTimeLabel(at(2025, 1, 1, 0, 0), newYear))
        assertEquals("Χθες", listTimeLabel(lastMsOfYear, newYear))
        assertEquals("30/12/24", listTimeLabel(at(2024, 12, 30), newYear))
        assertEquals("05/03", listTimeLabel(at(2025, 3, 5, 23, 59), at(2025, 6, 1)))
        assertEquals("23:59", chatTimeLabel(lastMsOfYear))
    }

    @Test
    fun previewsNameWhatAMessageCarries() {
        val m = ChatMsg("m1", "102", false, "γεια", 0L, MsgState.RECEIVED)
        val file = FileInfo("έκθεση.pdf", 10, "application/pdf", "", 1)
        val link = LinkPreview("https://x.gr/a", "Άρθρο", "")
        assertEquals("γεια", previewText(m))
        assertEquals("📎 έκθεση.pdf", previewText(m.copy(body = "", file = file)))
        assertEquals("📷 Φωτογραφία", previewText(m.copy(file = file.copy(mime = "image/jpeg"))))
        // A voice note of 65 s shows its length as 1:05.
        assertEquals("🎙️ Φωνητικό μήνυμα (1:05)", previewText(m.copy(file = file.copy(mime = "audio/mp4", vm = true, dur = 65))))
        // Deletion wins over the attached file.
        assertEquals("🚫 Το μήνυμα διαγράφηκε", previewText(m.copy(deleted = true, file = file)))
        // A body that is only the preview's URL once trimmed shows the preview title; with other
        // text around the URL, the body is shown.
        assertEquals("🔗 Άρθρο", previewText(m.copy(body = " https://x.gr/a ", preview = link)))
        assertEquals("δες https://x.gr/a", previewText(m.copy(body = "δες https://x.gr/a", preview = link)))
        // A null message gives an empty preview.
        assertEquals("", previewText(null))
        assertEquals("Σε σύνδεση", presenceText(true))
        assertEquals("Εκτός σύνδεσης", presenceText(false))
    }
}
