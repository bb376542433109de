/*
 * Checks that Talker keeps a visual text and a spoken text apart, and tests the Phonetics and
 * Flags helpers those texts use.
 */
package se.lornefen.darthvader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalkerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun talkerTextKeepsItsPartsApart() {
        val anna = Talker.numeric(ctx, "DMR", 2401001, RadioId.DmrId("SM0ABC", "Anna", "Stockholm", "", "Sweden"))
        assertEquals("SM0ABC (2401001) 🇸🇪\nAnna — Stockholm, Sweden", anna.visual)
        // The spoken form spells the callsign phonetically, gives name and place as separate
        // sentences and ends with the mode.
        assertEquals("Receiving. Sierra Mike zero Alfa Bravo Charlie. Anna. Stockholm, Sweden. DMR", anna.spoken)
        val bare = Talker.numeric(ctx, "P25", 42, call = null, country = "Norway")
        assertEquals("42 🇳🇴\nNorway", bare.visual)
        // Without a callsign the id is read digit by digit after "ID", and the country is only in
        // the visual text.
        assertEquals("Receiving. ID four two P25", bare.spoken)
        val ysf = Talker.callsign(ctx, "YSF", " sm1abc ", "Kista")
        // The visual text keeps the trimmed callsign in lower case, while the spoken text spells
        // it.
        assertEquals("sm1abc — Kista", ysf.visual)
        assertEquals("Receiving. Sierra Mike one Alfa Bravo Charlie. Kista. YSF", ysf.spoken)
        // A blank callsign gives "Keyed" in both texts.
        assertEquals(TalkerView("Keyed", "Receiving. Keyed. M17"), Talker.callsign(ctx, "M17", " "))
    }

    @Test fun phoneticsAndFlags() {
        // Digits become words, '-' becomes dash and '/' becomes stroke, blanks are dropped, and
        // '!' passes through unchanged.
        assertEquals("Sierra Mike five dash one stroke Papa !", Phonetics.spell("sm5-1 /p!"))
        assertEquals(listOf("🇸🇪", "🇺🇸", "🇬🇧", "", ""),
            listOf("Sweden", " United States ", "Scotland", "sweden", "Atlantis").map(Flags::of))
    }
}
