package gr.peldero.hellas.ui.screens

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import gr.peldero.hellas.data.ChatMsg

private val GREEK = Locale("el", "GR")

private fun cal(ts: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ts }

private fun fmt(pattern: String, ts: Long): String = SimpleDateFormat(pattern, GREEK).format(Date(ts))

/** Ίδια ημερολογιακή μέρα (τοπική ώρα). */
fun sameDay(a: Long, b: Long): Boolean {
    val x = cal(a); val y = cal(b)
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

private fun yesterday(ts: Long, now: Long): Boolean = sameDay(ts, cal(now).apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis)

private fun sameYear(ts: Long, now: Long): Boolean = cal(ts).get(Calendar.YEAR) == cal(now).get(Calendar.YEAR)

/** Ετικέτα ημέρας: «Σήμερα», «Χθες», «5 Μαρτίου», σε άλλο έτος «5 Μαρτίου 2024». */
fun dayLabel(ts: Long, now: Long = System.currentTimeMillis()): String = when {
    sameDay(ts, now) -> "Σήμερα"
    yesterday(ts, now) -> "Χθες"
    sameYear(ts, now) -> fmt("d MMMM", ts)
    else -> fmt("d MMMM yyyy", ts)
}

/** Ώρα μηνύματος: «14:05». */
fun chatTimeLabel(ts: Long): String = fmt("HH:mm", ts)

/** Χρόνος στη λίστα συνομιλιών: σήμερα η ώρα, «Χθες», αλλιώς η ημερομηνία. */
fun listTimeLabel(ts: Long, now: Long = System.currentTimeMillis()): String = when {
    sameDay(ts, now) -> chatTimeLabel(ts)
    yesterday(ts, now) -> "Χθες"
    sameYear(ts, now) -> fmt("dd/MM", ts)
    else -> fmt("dd/MM/yy", ts)
}

/** Μία γραμμή για το μήνυμα στις λίστες: κείμενο, αρχείο, φωνητικό, διαγραμμένο ή σύνδεσμος. */
fun previewText(m: ChatMsg?): String {
    if (m == null) return ""
    if (m.deleted) return "🚫 Το μήνυμα διαγράφηκε"
    val f = m.file
    val link = m.preview?.takeIf { m.body.isBlank() || m.body.trim() == it.url }
    return when {
        f != null && f.vm -> "🎙️ Φωνητικό μήνυμα" + if (f.dur > 0) " (%d:%02d)".format(f.dur / 60, f.dur % 60) else ""
        f != null && f.isImage -> "📷 Φωτογραφία"
        f != null -> "📎 " + f.name
        // Σκέτος σύνδεσμος: ο τίτλος της σελίδας.
        link != null -> "🔗 " + link.title.ifBlank { link.url }
        else -> m.body
    }
}
