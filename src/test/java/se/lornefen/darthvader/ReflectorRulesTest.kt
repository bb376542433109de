/*
 * Calls the four link classes' start directly with plain entry maps, without the UI, and checks
 * what reaches NativeCore. It reads the argument lists in the per-mode maps and the firmware
 * values in NativeCore.settings. The second test builds an AssetManager over a zip holding two
 * files under assets/vocoder_fw. It wraps the context so start sees those assets, and shows the
 * firmware is handed over only when present and then not again.
 */
package se.lornefen.darthvader

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules the YSF, NXDN, M17 and P25 starts rest on, through the link classes. */
@RunWith(RobolectricTestRunner::class)
class ReflectorRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun clear() {
        listOf(NativeCore.ysf, NativeCore.nxdn, NativeCore.m17, NativeCore.p25).forEach { it.clear() }
        NativeCore.settings.clear()
    }

    @Test fun aMissingOrBadPortPassesZeroAndABlankLabelStartsNothing() {
        YsfLinks.start(ctx, mapOf("label" to "Y", "host" to "ysf.example"))
        NxdnLinks.start(ctx, mapOf("label" to "N", "host" to "nx.example:abc"))
        M17Links.start(ctx, mapOf("label" to "M", "host" to "m17.example:"))
        P25Links.start(ctx, mapOf("label" to "P", "host" to " p25.example:41000 "))
        // Positions 1 and 2 are host and port. A missing port, a non-number and an empty port all
        // give 0, and blanks around the host are trimmed before the split.
        assertEquals(listOf("ysf.example", 0), NativeCore.ysf["Y"]!!.subList(1, 3))
        assertEquals(listOf("nx.example", 0), NativeCore.nxdn["N"]!!.subList(1, 3))
        assertEquals(listOf("m17.example", 0), NativeCore.m17["M"]!!.subList(1, 3))
        assertEquals(listOf("p25.example", 41000), NativeCore.p25["P"]!!.subList(1, 3))
        val blank = mapOf("label" to " ", "host" to "h:1")
        // A label of only blanks starts nothing, so each map still holds only the key from the
        // first round.
        YsfLinks.start(ctx, blank); NxdnLinks.start(ctx, blank); M17Links.start(ctx, blank); P25Links.start(ctx, blank)
        assertEquals(listOf(setOf("Y"), setOf("N"), setOf("M"), setOf("P")),
            listOf(NativeCore.ysf, NativeCore.nxdn, NativeCore.m17, NativeCore.p25).map { it.keys })
    }

    @Test fun vocoderFirmwareIsHandedOverOnceAndRetriedWhileMissing() {
        val entry = mapOf("label" to "A", "host" to "h:1")
        // Without the firmware assets the links still start, but no firmware setting is written.
        YsfLinks.start(ctx, entry); NxdnLinks.start(ctx, entry)
        assertEquals(setOf("A"), NativeCore.ysf.keys)
        assertNull(NativeCore.settings["ysfFirmware"] ?: NativeCore.settings["nxdnFirmware"])
        val zip = File(ctx.filesDir, "fw.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for (n in listOf("md380fw.img", "md380ram.img")) { z.putNextEntry(ZipEntry("assets/vocoder_fw/$n")); z.write(1) }
        }
        // The constructor and addAssetPath are reached by reflection to build an AssetManager that
        // reads from the zip.
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, zip.path)
        val withFw = object : ContextWrapper(ctx) { override fun getAssets() = am }
        YsfLinks.start(withFw, entry); NxdnLinks.start(withFw, entry)
        // remove both checks that each setting was written and clears it for the next step.
        assertNotNull(NativeCore.settings.remove("ysfFirmware")); assertNotNull(NativeCore.settings.remove("nxdnFirmware"))
        YsfLinks.start(withFw, entry); NxdnLinks.start(withFw, entry)
        // Starting again with the same assets writes neither setting, so the handover happened
        // once.
        assertNull(NativeCore.settings["ysfFirmware"] ?: NativeCore.settings["nxdnFirmware"])
    }
}
