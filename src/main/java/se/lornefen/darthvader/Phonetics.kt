package se.lornefen.darthvader

import java.util.Locale

/** Spoken spelling of callsigns and IDs: ICAO letters, digits as words. */
object Phonetics {
    private val LETTERS = listOf(
        "Alfa", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India",
        "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo",
        "Sierra", "Tango", "Uniform", "Victor", "Whiskey", "X-ray", "Yankee", "Zulu",
    )
    private val DIGITS = listOf(
        "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
    )

    /** "SM5-1" gives "Sierra Mike five dash one"; blanks are dropped, other characters kept. */
    fun spell(text: String): String =
        text.uppercase(Locale.ROOT).filterNot { it.isWhitespace() }.map { c ->
            when (c) {
                in 'A'..'Z' -> LETTERS[c - 'A']
                in '0'..'9' -> DIGITS[c - '0']
                '/' -> "stroke"
                '-' -> "dash"
                else -> c.toString()
            }
        }.joinToString(" ")
}
