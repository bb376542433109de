/*
 * Checks the HostLists parsers against small host files written straight into filesDir, one format
 * per file: blank-separated, semicolon-separated, host:port with a description, XML and JSON. Each
 * test writes its files with put, then compares the parsed Host or Tg lists field by field. Header
 * lines starting with '#' yield no entry.
 */
package se.lornefen.darthvader

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The host-list parsers on files placed in filesDir, as the download leaves them. */
@RunWith(RobolectricTestRunner::class)
class HostListsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Overwrites the whole file, so a test's content replaces anything left by an earlier test.
     */
    private fun put(name: String, text: String) = File(ctx.filesDir, name).writeText(text)

    @Test fun whitespaceListsSplitOnRunsOfBlanks() {
        // Runs of spaces and tabs, mixed, separate the fields. The Id column is not kept in the
        // Host, but the password is.
        put("DMR_Hosts.txt", "# Name Id Host Password Port\nBM_2401_Sweden  2401\tbm.example   passw0rd 62031\n")
        put("NXDN_Hosts.txt", "# Name Host Port\nAlpha\tnx.example   41400\n")
        put("DCS_Hosts.txt", "DCS001   dcs.example\n")
        assertEquals(listOf(HostLists.Host("BM_2401_Sweden", "bm.example", 62031, password = "passw0rd")), HostLists.dmr(ctx))
        assertEquals(listOf(HostLists.Host("Alpha", "nx.example", 41400)), HostLists.nxdn(ctx))
        // The DCS line has no port, so the 30051 in the result comes from the parser.
        assertEquals(listOf(HostLists.Host("DCS001", "dcs.example", 30051)), HostLists.dstar(ctx, "DCS"))
    }

    @Test fun semicolonXmlAndJsonListsKeepTheirFieldsApart() {
        put("YSF_Hosts.txt", "12345;Park;Nice room;ysf.example;42000\n")
        put("APRS_Hosts.txt", "rotate.example:14580;Core servers\n")
        put("TGList_BM.txt", "2401;1;Sweden;Nationwide\n")
        put("XLX_Reflectors.xml", "<reflectors><reflector><name>XLX001</name><dashboardurl>http://xlx.example/</dashboardurl>" +
            "<country>Sweden</country><comment>Test</comment></reflector></reflectors>")
        val desc = Base64.encodeToString("Hub".toByteArray(), Base64.NO_WRAP)
        put("TGIF_Talkgroups.json", """[{"id":"31665","name":"TGIF","description":"$desc"}]""")
        // The YSF name is built as name, " - ", description; the leading number is not kept.
        assertEquals(listOf(HostLists.Host("Park - Nice room", "ysf.example", 42000)), HostLists.ysf(ctx))
        // The port is read after the colon, and the name joins host and description as
        // "rotate.example - Core servers".
        assertEquals(listOf(HostLists.Host("rotate.example - Core servers", "rotate.example", 14580, "Core servers")), HostLists.aprs(ctx))
        // The second field, 1, is expected to come out as the type "REF".
        assertEquals(listOf(HostLists.Tg(2401, "REF", "Sweden", "Nationwide")), HostLists.tgBm(ctx))
        // The host is taken from the dashboard URL, the port is 30001, and comment and country are
        // joined as "Test, Sweden".
        assertEquals(listOf(HostLists.Host("XLX001", "xlx.example", 30001, "Test, Sweden")), HostLists.xlx(ctx))
        // The Base64 description is decoded back to "Hub". The type field stays empty for these
        // entries.
        assertEquals(listOf(HostLists.Tg(31665, "", "TGIF", "Hub")), HostLists.tgTgif(ctx))
    }
}
