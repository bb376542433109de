/*
 * Builds and parses APRS-IS text lines. On the build side it makes a login line, whose passcode
 * comes from the callsign with any SSID removed, plus uncompressed position reports, messages and
 * acks. parseLine splits SRC>DST,PATH:info and sorts the info field into an AprsPacket of kind
 * message, position, status or comment. Positions are read in three encodings: uncompressed
 * through parseLat/parseLon, compressed base-91 through decodeCompressed, and Mic-E through
 * decodeMicE, which takes latitude from the destination field and longitude from the info bytes.
 * The object keeps no state, so its methods can be called in any order.
 */
package se.lornefen.darthvader

import java.util.Locale
import kotlin.math.abs

object AprsFmt {

    // ===== passcode =====
    fun stripSsid(cs: String): String {
        // Only a dash after the first character splits off the SSID, so "sm0abc-9" gives "SM0ABC".
        // A string starting with '-' is kept whole and only uppercased and trimmed.
        val dash = cs.indexOf('-')
        val base = if (dash > 0) cs.substring(0, dash) else cs
        return base.uppercase().trim()
    }

    // APRS-IS passcode algorithm
    fun passcode(callsignRaw: String): Int {
        // Hashing the base callsign means "N0CALL-9" and "N0CALL" get the same passcode.
        val cs = stripSsid(callsignRaw)
        // ISO_8859_1 turns each character into exactly one byte, so the pairing below runs over
        // characters.
        val b = cs.toByteArray(Charsets.ISO_8859_1)
        var acc = 0x73E2
        var i = 0
        while (i < b.size) {
            // Bytes are taken in pairs. The first byte of a pair is XORed into the high byte and
            // the second into the low byte. With an odd length, the last byte only affects the
            // high byte.
            acc = acc xor ((b[i].toInt() and 0xFF) shl 8)
            if (i + 1 < b.size) acc = acc xor (b[i + 1].toInt() and 0xFF)
            i += 2
        }
        // Masking to 15 bits keeps the result in 0..32767.
        return acc and 0x7FFF
    }

    // ===== formatting helpers =====
    private fun fmtLat(degIn: Double): String {
        val hemi = if (degIn < 0) 'S' else 'N'
        // Counted in hundredths of a minute, so 59.995' and up carries into the degrees.
        val hm = Math.round(abs(degIn) * 6000.0)
        // Example: 12.5 gives hm = 75000, whole = 12 and min = 3000 / 100 = 30.0, so the output is
        // "1230.00N".
        val whole = (hm / 6000).toInt()
        val min = (hm % 6000) / 100.0
        // DDMM.MMH  (2+2+2 digits)
        return String.format(Locale.US, "%02d%05.2f%c", whole, min, hemi)
    }

    /**
     * Same rounding as fmtLat but with three degree digits. Example: -122.25 gives hm = 733500,
     * whole = 122 and min = 15.00, so the output is "12215.00W".
     */
    private fun fmtLon(degIn: Double): String {
        val hemi = if (degIn < 0) 'W' else 'E'
        val hm = Math.round(abs(degIn) * 6000.0)
        val whole = (hm / 6000).toInt()
        val min = (hm % 6000) / 100.0
        // DDDMM.MMH (3+2+2 digits)
        return String.format(Locale.US, "%03d%05.2f%c", whole, min, hemi)
    }

    private fun parseLat(s: String): Double {
        // DDMM.MM(N|S)
        if (s.length < 8) return 0.0
        // Bad degree digits give 0.0 for the whole value, while bad minutes only drop the minutes.
        // The hemisphere check ignores case, and any character other than 'S' counts as north.
        // Example: "4903.50N" gives 49 + 3.5 / 60 ≈ 49.0583.
        val deg = s.substring(0, 2).toIntOrNull() ?: return 0.0
        val min = s.substring(2, 7).toDoubleOrNull() ?: 0.0
        val hemi = s[7]
        val lat = deg + min / 60.0
        return if (hemi.equals('S', true)) -lat else lat
    }

    private fun parseLon(s: String): Double {
        // DDDMM.MM(E|W)
        if (s.length < 9) return 0.0
        // Same rules as parseLat, with three degree digits and 'W' giving a negative value.
        val deg = s.substring(0, 3).toIntOrNull() ?: return 0.0
        val min = s.substring(3, 8).toDoubleOrNull() ?: 0.0
        val hemi = s[8]
        val lon = deg + min / 60.0
        return if (hemi.equals('W', true)) -lon else lon
    }

    // ===== APRS-IS line builders =====
    fun buildLogin(
        callsignFull: String,
        passcode: Int,
        version: String,
        filter: String
    ): String {
        // The login line ends in "\n" only, while the packet builders below end in "\r\n". A blank
        // version becomes "0.1", and the filter clause is added only when the trimmed filter is
        // non-empty.
        val u = callsignFull.uppercase().trim()
        val ver = version.ifBlank { "0.1" }
        var line = "user $u pass $passcode vers darthvader $ver"
        val f = filter.trim()
        if (f.isNotEmpty()) line += " filter $f"
        return line + "\n"
    }

    // Position report (no timestamp)
    fun buildPosition(
        src: String,
        lat: Double,
        lon: Double,
        tbl: Char,   // '/' primary, '\' alt
        code: Char,  // symbol code, e.g. '>' car, '-' house
        comment: String
    ): String {
        // The line is laid out as lat, table char, lon, symbol code, then the trimmed comment with
        // no separator. Example: "N0CALL>APRS,TCPIP*:=1230.00N/12215.00W>text".
        val s = src.uppercase().trim()
        val latS = fmtLat(lat)
        val lonS = fmtLon(lon)
        val c = comment.trim()
        // '=' => no timestamp, with messaging capable
        return buildString {
            append("$s>APRS,TCPIP*:=").append(latS)
                .append(tbl)
                .append(lonS)
                .append(code)
                .append(c)
                .append("\r\n")
        }
    }

    fun buildMessage(
        src: String,
        dest: String,
        body: String,
        msgId: String
    ): String {
        val s = src.uppercase().trim()
        val d = dest.uppercase().trim()
        // The addressee always takes exactly 9 characters. "N0CALL" is padded with spaces to
        // "N0CALL   ", and longer calls are cut to 9.
        val toField = d.padEnd(9).take(9) // pad/trim to 9 chars
        var line = "$s>APRS,TCPIP*::$toField:${body.trim()}"
        // The emptiness check runs on the untrimmed id, so the "{" marker is added whenever any
        // text was passed.
        if (msgId.isNotEmpty()) line += "{${msgId.trim()}"
        return "$line\r\n"
    }

    fun buildAck(
        src: String,
        dest: String,
        msgId: String
    ): String {
        val s = src.uppercase().trim()
        val d = dest.uppercase().trim()
        val toField = d.padEnd(9).take(9)
        // Builds the acknowledgement that parseLine flags with isAck, for example "::N0CALL
        // :ack42".
        return "$s>APRS,TCPIP*::$toField:ack${msgId.trim()}\r\n"
    }

    // ===== Minimal APRS-IS line parser =====
    fun parseLine(rawIn: String): AprsPacket {
        // Strip line endings and ignore server comments (start with '#')
        val raw = rawIn.trimEnd('\r', '\n')
        // Empty lines and server lines starting with '#' give a default packet with no source.
        if (raw.isEmpty() || raw.startsWith("#"))
            return AprsPacket()

        // Basic split: SRC>DST,PATH:info
        val gt = raw.indexOf('>')
        val col = raw.indexOf(':')
        // The first '>' must come after at least one character, and the first ':' must come after
        // that '>'. Otherwise nothing is extracted.
        if (gt <= 0 || col <= gt) return AprsPacket()

        val src = raw.substring(0, gt)
        // only the destination (before the first ',') is kept from the path
        val dst = raw.substring(gt + 1, col).substringBefore(',')
        val info = raw.substring(col + 1)
        // A header with no info still reports source and destination.
        if (info.isEmpty()) return AprsPacket(src, dst)

        // MESSAGE: :CALLSIGN   :text{id}  (addressee padded to 9)
        if (info.startsWith(":")) {
            val c2 = info.indexOf(':', 1)
            // addressee field up to second ':' ; accept 1..9 chars
            if (c2 >= 2 && c2 <= 10) {
                val addr = info.substring(1, c2).trim()
                var rest = info.substring(c2 + 1)
                var msgId = ""
                // Everything after the first '{' becomes the id, and the text is cut there.
                val mid = rest.indexOf('{')
                if (mid >= 0) {
                    msgId = rest.substring(mid + 1)
                    rest = rest.substring(0, mid)
                }
                // Replies starting with "ack" or "rej" in any case are flagged, and their text
                // such as "ack42" is kept in the body.
                val isAck = rest.startsWith("ack", ignoreCase = true) || rest.startsWith("rej", ignoreCase = true)
                return AprsPacket(src, dst, "message", 0.0, 0.0, '\u0000', '\u0000', "", addr, rest, msgId, isAck)
            }
            return AprsPacket(src, dst)
        }

        // POSITION: '!', '=', '/', '@'
        when (info[0]) {
            '!', '=', '/', '@' -> {
                var idx = 1 // start of lat
                if (info[0] == '/' || info[0] == '@') idx += 7 // skip timestamp 'DDHHMMz' (7)
                if (info.length <= idx)
                    return AprsPacket(src, dst)
                // A digit at the latitude position selects the uncompressed layout. Anything else
                // is tried as compressed.
                if (info[idx].isDigit()) {
                    // Uncompressed: DDMM.MM N/S + table + DDDMM.MM E/W + sym + comment...
                    // Need at least lat(8)+1+lon(9)+1
                    if (info.length < idx + 8 + 1 + 9 + 1)
                        return AprsPacket(src, dst)

                    // Offsets from idx: latitude 0..7, table 8, longitude 9..17, symbol 18,
                    // comment from 19 onward.
                    val latStr = info.substring(idx, idx + 8)        // "DDMM.MMN"
                    val lat = parseLat(latStr)
                    val tbl = info[idx + 8]
                    val lonStr = info.substring(idx + 9, idx + 18)   // "DDDMM.MME"
                    val lon = parseLon(lonStr)
                    val codeSym = info[idx + 18]
                    val comment = if (info.length > idx + 18 + 1) info.substring(idx + 19) else ""
                    return AprsPacket(src, dst, "position", lat, lon, tbl, codeSym, comment, "", "", "", false)
                } else {
                    // decode compressed lat/lon and return Pair<Double,Double>?   (lat, lon)
                    val data = info.substring(idx)
                    val pos = decodeCompressed(data)
                    if (pos != null) {
                        val (lat, lon) = pos
                        // In compressed form the table char comes first and the symbol follows the
                        // eight position characters. The comment starts three characters after the
                        // symbol.
                        val tbl = info[idx]       // primary/alt table char
                        val sym = info[idx + 9]   // symbol code after compressed lat/lon
                        val comment = if (info.length > idx + 13) info.substring(idx + 13).trim() else ""
                        return AprsPacket(src, dst, "position", lat, lon, tbl, sym, comment, "", "", "", false)
                    } else {
                        // non-position bulletins / other formats
                        return AprsPacket(src, dst)
                    }
                }
            }

            '>' -> { // STATUS
                // The status text is everything after '>', not trimmed.
                return AprsPacket(src, dst, "status", 0.0, 0.0, '\u0000', '\u0000', info.substring(1), "", "", "", false)
            }

            '`', '\'', '\u001C', '\u001D' -> { // MIC-E
                val decoded = decodeMicE(dst, info)
                if (decoded != null) {
                    val (lat, lon) = decoded
                    val comment = if (info.length > 9) info.substring(9).trim() else ""
                    return AprsPacket(src, dst, "position", lat, lon, '\u0000', '\u0000', comment, "", "", "", false)
                } else {
                    return AprsPacket(src, dst)
                }
            }

            else -> return AprsPacket(src, dst, "comment", 0.0, 0.0, '\u0000', '\u0000', info, "", "", "", false)
        }
    }

    private fun decodeCompressed(packet: String): Pair<Double, Double>? {
        // APRS compressed: first char is the symbol table, next 8 are lat/lon base-91
        if (packet.length < 10) return null

        // Printable characters from '!' upward map to 0, 1, and so on. The loop below accepts only
        // 0..90.
        fun b(c: Char): Int = c.code - 33  // base-91

        for (i in 1..8) {
            if (b(packet[i]) < 0 || b(packet[i]) > 90) return null
        }

        // Each group of four base-91 digits is weighted 91^3, 91^2, 91 and 1.
        val latVal = b(packet[1]) * 753571 + b(packet[2]) * 8281 + b(packet[3]) * 91 + b(packet[4])
        val lonVal = b(packet[5]) * 753571 + b(packet[6]) * 8281 + b(packet[7]) * 91 + b(packet[8])

        // Latitude falls from 90 as the value grows, while longitude rises from -180. Results
        // outside the valid ranges are rejected.
        val lat = 90.0 - latVal / 380926.0
        val lon = -180.0 + lonVal / 190463.0

        if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) return null
        return Pair(lat, lon)
    }

    private fun decodeMicE(dstRaw: String, info: String): Pair<Double, Double>? {
        // Strip SSID from destination and uppercase
        val dst = dstRaw.substringBefore('-').uppercase()
        // At least six destination characters and four info characters are needed. The info bytes
        // 1..3 are read below.
        if (dst.length < 6 || info.length < 4) return null

        // --- lat digits from destination (0..5) ---
        val digits = StringBuilder()
        var northFlag = false
        var lonOffset = 0
        var west = false

        for (i in 0 until 6) {
            val c = dst[i]
            when (i) {
                // '0'-'9', 'A'-'J' and 'P'-'Y' all give digits 0..9, while 'K', 'L' and 'Z' give
                // 0. Any other character rejects the whole decode.
                0, 1, 2 -> digits.append(
                    when (c) {
                        in '0'..'9' -> c - '0'
                        in 'A'..'J' -> c - 'A'
                        in 'P'..'Y' -> c - 'P'
                        'K','L','Z' -> 0         // spaces
                        else -> return null
                    }
                )
                3 -> { // DIGIT4: N/S flag
                    // 'Z' sets the flag even though it decodes to digit 0.
                    northFlag = c in 'P'..'Z'
                    digits.append(
                        when (c) {
                            in '0'..'9' -> c - '0'
                            in 'A'..'J' -> c - 'A'
                            in 'P'..'Y' -> c - 'P'
                            'K','L','Z' -> 0
                            else -> return null
                        }
                    )
                }
                4 -> { // DIGIT5: +100 longitude offset
                    lonOffset = if (c in 'P'..'Z') 100 else 0
                    digits.append(
                        when (c) {
                            in '0'..'9' -> c - '0'
                            in 'A'..'J' -> c - 'A'
                            in 'P'..'Y' -> c - 'P'
                            'K','L','Z' -> 0
                            else -> return null
                        }
                    )
                }
                5 -> { // DIGIT6: E/W flag
                    west = c in 'P'..'Z'
                    digits.append(
                        when (c) {
                            in '0'..'9' -> c - '0'
                            in 'A'..'J' -> c - 'A'
                            in 'P'..'Y' -> c - 'P'
                            'K','L','Z' -> 0
                            else -> return null
                        }
                    )
                }
            }
        }

        // lat degrees + minutes
        val latDeg = digits.substring(0, 2).toIntOrNull() ?: return null
        // The six digits read as DDMM.MM. For example, digits "334412" give 33 + 44.12 / 60 ≈
        // 33.7353.
        val latMinFrac = (digits.substring(2, 4) + "." + digits.substring(4, 6)).toDoubleOrNull() ?: return null
        var lat = latDeg + latMinFrac / 60.0
        if (!northFlag) lat = -lat

        // --- longitude from info bytes ---
        // info[0] is type, lon deg = info[1] - 28 (offset), (+100 if DIGIT5 'P'..'Z')
        var lonDeg = (info[1].code - 28) + lonOffset
        // Degrees 180..189 are mapped to 100..109 and 190..199 to 0..9. Other values are used as
        // they are.
        if (lonDeg in 180..189) lonDeg -= 80
        else if (lonDeg in 190..199) lonDeg -= 190

        // lon minutes (whole + hundredths) - from info bytes 2 and 3
        // minutes wraps: if < 60 -> mm; else mm-60
        val mRaw = info[2].code - 28
        // Raw minute values of 60 and above wrap back by 60, so a raw 62 gives 2 minutes.
        val mMin = if (mRaw >= 60) mRaw - 60 else mRaw
        val mHundredths = info[3].code - 28
        var lonMin = mMin + mHundredths / 100.0
        // Example: lonDeg 112, 7 minutes and 74 hundredths give 112 + 7.74 / 60 ≈ 112.129, negated
        // when west is set.
        var lon = lonDeg + (lonMin / 60.0)
        if (west) lon = -lon  // DIGIT6 'P'..'Z' == West

        // sanity
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null

        return Pair(lat, lon)
    }
}
