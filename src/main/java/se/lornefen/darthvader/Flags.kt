/*
 * Resolves a country name to a flag emoji in two steps: an exact lookup in a fixed name-to-code
 * table, then arithmetic that turns each code letter into a regional-indicator code point. The
 * only state is the immutable table, so calls need no set-up or order, and an unknown name simply
 * yields an empty string.
 */
package se.lornefen.darthvader

/**
 * Country-name → flag emoji, derived from the ISO 3166-1 alpha-2 code.
 *
 * Maps the full English country name to its ISO code, then turns the
 * two-letter code into a Unicode regional-indicator flag pair
 * (e.g. US → 🇺🇸). Unmapped countries degrade gracefully to no flag.
 */
object Flags {
    /**
     * Several keys share one code, so England, Scotland, Wales and Northern Ireland all give the
     * GB flag. Keys must match exactly, so variants such as "usa" or "Viet Nam" find no entry and
     * produce no flag.
     */
    private val ISO = mapOf(
        "United States" to "US",
        "United States of America" to "US",
        "USA" to "US",
        "Canada" to "CA",
        "Mexico" to "MX",
        "Sweden" to "SE",
        "Norway" to "NO",
        "Denmark" to "DK",
        "Finland" to "FI",
        "Iceland" to "IS",
        "United Kingdom" to "GB",
        "England" to "GB",
        "Scotland" to "GB",
        "Wales" to "GB",
        "Ireland" to "IE",
        "Northern Ireland" to "GB",
        "Germany" to "DE",
        "France" to "FR",
        "Spain" to "ES",
        "Portugal" to "PT",
        "Italy" to "IT",
        "Netherlands" to "NL",
        "Belgium" to "BE",
        "Luxembourg" to "LU",
        "Switzerland" to "CH",
        "Austria" to "AT",
        "Poland" to "PL",
        "Czech Republic" to "CZ",
        "Czechia" to "CZ",
        "Slovakia" to "SK",
        "Hungary" to "HU",
        "Romania" to "RO",
        "Bulgaria" to "BG",
        "Greece" to "GR",
        "Croatia" to "HR",
        "Slovenia" to "SI",
        "Serbia" to "RS",
        "Bosnia and Herzegovina" to "BA",
        "North Macedonia" to "MK",
        "Albania" to "AL",
        "Montenegro" to "ME",
        "Estonia" to "EE",
        "Latvia" to "LV",
        "Lithuania" to "LT",
        "Ukraine" to "UA",
        "Belarus" to "BY",
        "Russia" to "RU",
        "Russian Federation" to "RU",
        "Moldova" to "MD",
        "Georgia" to "GE",
        "Armenia" to "AM",
        "Azerbaijan" to "AZ",
        "Turkey" to "TR",
        "Cyprus" to "CY",
        "Malta" to "MT",
        "Australia" to "AU",
        "New Zealand" to "NZ",
        "Japan" to "JP",
        "China" to "CN",
        "South Korea" to "KR",
        "Korea" to "KR",
        "Taiwan" to "TW",
        "Hong Kong" to "HK",
        "Thailand" to "TH",
        "Vietnam" to "VN",
        "Philippines" to "PH",
        "Indonesia" to "ID",
        "Malaysia" to "MY",
        "Singapore" to "SG",
        "India" to "IN",
        "Pakistan" to "PK",
        "Bangladesh" to "BD",
        "Sri Lanka" to "LK",
        "Israel" to "IL",
        "Saudi Arabia" to "SA",
        "United Arab Emirates" to "AE",
        "Qatar" to "QA",
        "Kuwait" to "KW",
        "Jordan" to "JO",
        "Lebanon" to "LB",
        "Iran" to "IR",
        "Iraq" to "IQ",
        "South Africa" to "ZA",
        "Egypt" to "EG",
        "Morocco" to "MA",
        "Tunisia" to "TN",
        "Algeria" to "DZ",
        "Kenya" to "KE",
        "Nigeria" to "NG",
        "Namibia" to "NA",
        "Brazil" to "BR",
        "Argentina" to "AR",
        "Chile" to "CL",
        "Uruguay" to "UY",
        "Paraguay" to "PY",
        "Peru" to "PE",
        "Colombia" to "CO",
        "Venezuela" to "VE",
        "Ecuador" to "EC",
        "Bolivia" to "BO",
        "Costa Rica" to "CR",
        "Panama" to "PA",
        "Dominican Republic" to "DO",
        "Puerto Rico" to "PR",
        "Cuba" to "CU",
        "Jamaica" to "JM",
        "Trinidad and Tobago" to "TT",
    )

    /** Flag emoji for a country name, or "" if unknown. */
    fun of(country: String): String {
        // Only surrounding whitespace is forgiven: " Sweden " finds SE, but "sweden" or "Sweden
        // AB" misses and returns "".
        val cc = ISO[country.trim()] ?: return ""
        // Every current entry is exactly two letters, so this guard only matters if a longer or
        // shorter code is added to the table.
        if (cc.length != 2) return ""
        // Each letter is shifted by its distance from 'A', so for SE, 'S' becomes 0x1F1E6 + 18 =
        // 0x1F1F8 and 'E' becomes 0x1F1EA. Both code points lie above U+FFFF, so each letter
        // becomes a two-char surrogate pair, and the joined flag string is four UTF-16 chars long.
        return cc.uppercase()
            .map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }
            .joinToString("")
    }
}
