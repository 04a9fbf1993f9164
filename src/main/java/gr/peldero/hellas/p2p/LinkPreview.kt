/*
 * Builds short previews for links in messages: it finds the first https link in a text, downloads
 * that page with a time limit and a byte cap, and pulls a title and description out of the HTML.
 * fetch reads the page and hands the text to fromHtml, which prefers OpenGraph meta tags over
 * <title> and decodes a few HTML entities. parse checks a preview received as JSON against the
 * same length caps that toJson output is built within. Any failure along the way gives null, not
 * an exception.
 */
package gr.peldero.hellas.p2p

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Προεπισκόπηση ενός συνδέσμου (OpenGraph / `<title>`).
 */
data class LinkPreview(val url: String, val title: String, val desc: String) {

    /**
     * The keys match those parse reads, so a preview with an https url and a non-blank title
     * survives a toJson → parse round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("url", url).put("title", title).put("desc", desc)

    companion object {
        private const val MAX_BYTES = 256 * 1024

        private const val TIMEOUT_MS = 4_000

        /** Ο πρώτος σύνδεσμος του κειμένου. */
        fun firstUrl(text: String): String? {
            val m = URL_RE.find(text) ?: return null
            return m.value.trimEnd('.', ',', ')', '!', '?', ';', ':')
        }

        fun parse(o: JSONObject?): LinkPreview? {
            o ?: return null
            val url = o.optString("url")
            val title = o.optString("title").trim()
            val desc = o.optString("desc").trim()
            // Accepts only https URLs of at most 500 characters with a non-blank title; an empty
            // description is fine.
            if (!url.startsWith("https://") || url.length > 500 || title.isEmpty()) return null
            return LinkPreview(url, title.take(200), desc.take(300))
        }

        /**
         * Κατεβάζει τη σελίδα και βγάζει την προεπισκόπηση.
         * Σφάλμα → null: απλώς δεν έρχεται προεπισκόπηση.
         */
        fun fetch(url: String): LinkPreview? {
            return runCatching {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    instanceFollowRedirects = true // και η ανακατεύθυνση https→https
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) HellasLinkPreview")
                    setRequestProperty("Accept", "text/html")
                }
                try {
                    // runCatching is inline, so these returns leave fetch directly with null, and
                    // the finally block still disconnects.
                    if (c.responseCode !in 200..299) return null
                    if (c.url.protocol != "https") return null // και μετά από redirect
                    val ct = c.contentType ?: return null
                    if (!ct.contains("html", ignoreCase = true)) return null

                    // Hard cap στα bytes ΠΡΙΝ το parse — μια τεράστια σελίδα δεν
                    // γεμίζει τη μνήμη.
                    val buf = ByteArray(MAX_BYTES)
                    // The loop fills buf until end of stream or until it is full; bytes past
                    // MAX_BYTES are never read.
                    var n = 0
                    c.inputStream.use { input ->
                        while (n < buf.size) {
                            val r = input.read(buf, n, buf.size - n)
                            if (r < 0) break
                            n += r
                        }
                    }
                    // A multibyte character cut by the byte cap decodes as a replacement
                    // character.
                    val html = String(buf, 0, n, Charsets.UTF_8)
                    // The preview keeps the requested url, not c.url after redirects.
                    fromHtml(url, html)
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
        }

        private val URL_RE = Regex("""https://[^\s<>"']{4,500}""")

        // OpenGraph / <title>
        internal fun fromHtml(url: String, html: String): LinkPreview? {
            val title = fromHtmlMeta(html, "og:title")
                ?: Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
                ?: return null
            // og:description wins, then the plain description meta tag, else an empty description.
            val desc = fromHtmlMeta(html, "og:description")
                ?: fromHtmlMeta(html, "description")
                ?: ""
            val t = unescape(title).trim()
            if (t.isEmpty()) return null
            return LinkPreview(url, t.take(200), unescape(desc).trim().take(300))
        }

        // Takes the first meta tag whose property or name equals prop, then its content attribute;
        // a quote inside the value ends the match early.
        private fun fromHtmlMeta(html: String, prop: String): String? {
            val tag = Regex(
                """<meta[^>]+(?:property|name)\s*=\s*["']$prop["'][^>]*>""",
                RegexOption.IGNORE_CASE
            ).find(html)?.value ?: return null
            return Regex("""content\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
                .find(tag)?.groupValues?.get(1)
        }

        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        private fun unescape(s: String) = s
            .replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
    }
}
