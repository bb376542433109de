/*
 * Downloads reflector and talkgroup list files into the app's files directory and parses the
 * stored copies into Host and Tg records. update drives the work: for each list it fetches the
 * file, then runs that list's parser only to count entries for a one-line summary. The parsers
 * read only the local files, so they return empty lists until a download has succeeded, and they
 * silently drop malformed or comment lines. The files on disk are the only state shared between
 * downloading and parsing.
 */
package se.lornefen.darthvader

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/** Downloads reflector lists and parses them into host entries. */
object HostLists {

    private const val BASE = "http://www.pistar.uk/downloads/"
    private const val XLX_URL = "http://xlxapi.rlx.lu/api.php?do=GetReflectorList"
    private const val TGIF_URL = "https://api.tgif.network/dmr/talkgroups/json"
    private const val BM_URL = BASE + "TGList_BM.txt"
    private const val UA = "darthvader/0.1"

    const val F_DMR = "DMR_Hosts.txt"
    private const val F_YSF = "YSF_Hosts.txt"
    private const val F_NXDN = "NXDN_Hosts.txt"
    private const val F_P25 = "P25_Hosts.txt"
    private const val F_M17 = "M17_Hosts.txt"
    private const val F_DEXTRA = "DExtra_Hosts.txt"
    private const val F_DPLUS = "DPlus_Hosts.txt"
    private const val F_DCS = "DCS_Hosts.txt"
    private const val F_APRS = "APRS_Hosts.txt"
    private const val F_XLX = "XLX_Reflectors.xml"
    private const val F_BM = "TGList_BM.txt"
    private const val F_TGIF = "TGIF_Talkgroups.json"

    /**
     * name is the display label and password is null when the list has none; item() turns the Int
     * port into a string for the pick list.
     */
    data class Host(val name: String, val host: String, val port: Int,
                    val desc: String = "", val password: String? = null) {
        /** The host as a pick-from-list item (label, host, port). */
        fun item() = mapOf("label" to name, "host" to host, "port" to "$port")
    }

    /**
     * type comes from optionToType for BM lines and is always empty for TGIF entries.
     */
    data class Tg(val id: Int, val type: String, val name: String, val description: String)

    // --- download -----------------------------------------------------------

    /** Download everything; returns a summary string. */
    fun update(ctx: Context): String {
        /**
         * Sections are appended in a fixed order, each as a label plus count when the fetch
         * succeeds or the bare label when it fails; for example, DMR succeeding with 120 entries
         * and YSF failing starts the summary with "DMR 120  YSF  ".
         */
        val out = StringBuilder()
        out.append(sect(ctx, BASE + F_DMR, F_DMR, "DMR") { dmr(ctx).size })
        out.append(sect(ctx, BASE + F_YSF, F_YSF, "YSF") { ysf(ctx).size })
        out.append(sect(ctx, BASE + F_NXDN, F_NXDN, "NXDN") { tabular3(ctx, F_NXDN).size })
        out.append(sect(ctx, BASE + F_P25, F_P25, "P25") { tabular3(ctx, F_P25).size })
        out.append(sect(ctx, BASE + F_M17, F_M17, "M17") { tabular3(ctx, F_M17).size })
        out.append(sect(ctx, BASE + F_DEXTRA, F_DEXTRA, "DExtra") { dstar(ctx, "DExtra").size })
        out.append(sect(ctx, BASE + F_DPLUS, F_DPLUS, "DPlus") { dstar(ctx, "DPlus").size })
        out.append(sect(ctx, BASE + F_DCS, F_DCS, "DCS") { dstar(ctx, "DCS").size })
        out.append(sect(ctx, XLX_URL, F_XLX, "XLX") { xlx(ctx).size })
        out.append(sect(ctx, BASE + F_APRS, F_APRS, "APRS") { aprs(ctx).size })
        /**
         * BM and TGIF are built outside sect so the summary ends without trailing spaces, joined
         * by two spaces.
         */
        val bm = if (fetch(ctx, BM_URL, F_BM)) "BM " + tgBm(ctx).size else "BM"
        val tgif = if (fetch(ctx, TGIF_URL, F_TGIF)) "TGIF " + tgTgif(ctx).size else "TGIF"
        return out.toString() + bm + "  " + tgif
    }

    private fun sect(ctx: Context, url: String, fname: String, label: String, count: () -> Int): String {
        // count is invoked only after a successful fetch, so the parser reads the freshly stored
        // file.
        return if (fetch(ctx, url, fname)) "$label ${count()}  " else "$label  "
    }

    /**
     * Returns true only for a 2xx response with a non-empty body; any exception, including the 15
     * s connect or 30 s read timeout, gives false.
     */
    private fun fetch(ctx: Context, url: String, fname: String): Boolean {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", UA)
            val code = conn.responseCode
            if (code !in 200..299) { conn.disconnect(); return false }
            // The body goes to a .tmp file first, so a failed or empty download leaves the
            // previously stored copy untouched.
            val tmp = File(ctx.filesDir, "$fname.tmp")
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            val dest = File(ctx.filesDir, fname)
            // The empty-body check runs before the old file is deleted, keeping the last good
            // list.
            if (tmp.length() == 0L) { tmp.delete(); return false }
            dest.delete()
            tmp.renameTo(dest)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * A missing or unreadable file yields an empty list, which each parser passes through as no
     * entries.
     */
    private fun lines(ctx: Context, fname: String): List<String> {
        val f = File(ctx.filesDir, fname)
        if (!f.exists()) return emptyList()
        return try { f.useLines { it.toList() } } catch (e: Throwable) { emptyList() }
    }

    // --- parsers ------------------------------------------------------------

    fun dmr(ctx: Context): List<Host> = lines(ctx, F_DMR).mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
        // Fields are whitespace-separated: 0 name, 2 host, 3 password, 4 port, with field 1
        // ignored; "N x H none 100" becomes Host(N, H, 100) with a null password.
        val p = line.split(WS)
        if (p.size < 5) return@mapNotNull null
        val port = p[4].toIntOrNull() ?: return@mapNotNull null
        val pw = p[3]
        // "none" in any letter case means no password; unlike the other parsers this result is not
        // sorted.
        Host(p[0], p[2], port, password = if (!pw.equals("none", true)) pw else null)
    }

    /**
     * Initialised with the object, before any parser can be called, so dmr can use it despite
     * appearing earlier.
     */
    private val WS = Regex("\\s+")

    private fun tabular3(ctx: Context, fname: String): List<Host> =
        lines(ctx, fname).mapNotNull { raw ->
            val line = raw.trim()
            // Lines starting with # or ; are comments; remaining lines are name, host, port, extra
            // fields ignored, and the result is sorted case-insensitively by name.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return@mapNotNull null
            val p = line.split(WS)
            if (p.size < 3) return@mapNotNull null
            val port = p[2].toIntOrNull() ?: return@mapNotNull null
            Host(p[0], p[1], port)
        }.sortedBy { it.name.lowercase() }

    fun m17(ctx: Context) = tabular3(ctx, F_M17)
    fun nxdn(ctx: Context) = tabular3(ctx, F_NXDN)
    fun p25(ctx: Context) = tabular3(ctx, F_P25)

    fun ysf(ctx: Context): List<Host> = lines(ctx, F_YSF).mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return@mapNotNull null
        // Semicolon-separated with field 0 unused: "0;A;B;H;42" gives name "A - B", host H, port
        // 42.
        val p = line.split(';')
        if (p.size < 5) return@mapNotNull null
        val port = p[4].toIntOrNull() ?: return@mapNotNull null
        Host(p[1] + " - " + p[2], p[3], port)
    }.sortedBy { it.name.lowercase() }

    fun dstar(ctx: Context, proto: String): List<Host> {
        // An unrecognised protocol returns an empty list without touching any file.
        val fname = when (proto) {
            "DPlus" -> F_DPLUS
            "DExtra" -> F_DEXTRA
            "DCS" -> F_DCS
            else -> return emptyList()
        }
        // These lists carry no port, so each protocol gets a fixed one: DCS 30051, DPlus 20001,
        // DExtra 30001.
        val port = if (proto == "DCS") 30051 else if (proto == "DPlus") 20001 else 30001
        return lines(ctx, fname).mapNotNull { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
            val p = line.split(WS)
            if (p.size < 2) return@mapNotNull null
            Host(p[0], p[1], port)
        }.sortedBy { it.name.lowercase() }
    }

    fun xlx(ctx: Context): List<Host> {
        val f = File(ctx.filesDir, F_XLX)
        val text = if (f.exists()) try { f.readText() } catch (e: Throwable) { "" } else ""
        if (text.isEmpty()) return emptyList()
        val hosts = mutableListOf<Host>()
        // Reflector blocks are found with a lazy, case-insensitive regex that spans line breaks
        // rather than an XML parser, so only plain open and close tags match.
        val block = Regex("<reflector>(.*?)</reflector>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        block.findAll(text).forEach { m ->
            val b = m.groupValues[1]
            // Returns the trimmed text of the first matching element in the current block, or an
            // empty string when it is absent.
            fun tag(name: String): String {
                val r = Regex("<" + name + ">(.*?)</" + name + ">", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                return r.find(b)?.groupValues?.get(1)?.trim() ?: ""
            }
            val name = tag("name"); val lastIp = tag("lastip")
            val dash = tag("dashboardurl"); val country = tag("country")
            val comment = tag("comment")
            if (name.isEmpty()) return@forEach
            // The host name of the dashboard URL is preferred; a missing or malformed URL, or one
            // with an empty host, falls back to lastip, and blocks lacking a name or any host are
            // skipped. Every XLX entry gets port 30001.
            val host = (try { URL(dash).host } catch (e: Throwable) { null })?.takeIf { it.isNotEmpty() } ?: lastIp
            if (host.isEmpty()) return@forEach
            // Joins only the non-empty parts, giving "comment, country", either one alone, or an
            // empty string.
            val desc = listOf(comment, country).filter { it.isNotEmpty() }.joinToString(", ")
            hosts.add(Host(name, host, 30001, desc))
        }
        return hosts.sortedBy { it.name.lowercase() }
    }

    fun aprs(ctx: Context): List<Host> = lines(ctx, F_APRS).mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return@mapNotNull null
        // Lines have the form host:port;description, so "H:100;D" gives name "H - D", host H, port
        // 100, description D; without a semicolon everything after the colon is the port.
        val colon = line.indexOf(':')
        if (colon < 0) return@mapNotNull null
        val semi = line.indexOf(';')
        val host = line.substring(0, colon).trim()
        val portStr = (if (semi > colon) line.substring(colon + 1, semi) else line.substring(colon + 1)).trim()
        val port = portStr.toIntOrNull() ?: return@mapNotNull null
        // Entries with an empty host or a zero or negative port are dropped.
        if (host.isEmpty() || port <= 0) return@mapNotNull null
        val desc = if (semi > 0) line.substring(semi + 1).trim() else ""
        Host(if (desc.isEmpty()) host else host + " - " + desc, host, port, desc)
    }

    /**
     * "1" maps to "REF", "0" and "2" to an empty type, and any other value is kept as it stands.
     */
    private fun optionToType(opt: String): String = when (opt) {
        "0" -> ""; "1" -> "REF"; "2" -> ""; else -> opt
    }

    fun tgBm(ctx: Context): List<Tg> = lines(ctx, F_BM).mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
        // Lines are id;option;name;description and need at least three fields; the description
        // defaults to empty.
        val p = line.split(';')
        if (p.size < 3) return@mapNotNull null
        val id = p[0].trim().toIntOrNull() ?: return@mapNotNull null
        Tg(id, optionToType(p.getOrElse(1) { "" }), p.getOrElse(2) { "" }, p.getOrElse(3) { "" })
    }

    fun tgTgif(ctx: Context): List<Tg> {
        val f = File(ctx.filesDir, F_TGIF)
        val text = if (f.exists()) try { f.readText() } catch (e: Throwable) { "" } else ""
        if (text.isEmpty()) return emptyList()
        // The whole file is read as one JSON array; any parse error, such as an element that is
        // not an object, discards the entire list.
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.getJSONObject(i)
                // optString makes numeric and string ids both work; ids that are not integers skip
                // the entry.
                val id = obj.optString("id").toIntOrNull() ?: return@mapNotNull null
                val desc = obj.optString("description")
                // The description is usually Base64 encoded; fall back to the raw text
                val decoded = try { String(Base64.decode(desc, Base64.DEFAULT), Charsets.UTF_8) } catch (e: Throwable) { null }
                // The decoded text is used unless it is blank after trimming; a blank result or a
                // failed decode falls back to the trimmed raw description.
                Tg(id, "", obj.optString("name").trim(), decoded?.trim()?.ifEmpty { desc.trim() } ?: desc.trim())
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
