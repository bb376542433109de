/*
 * Runs the pollers against values seeded into NativeCore and checks what they write: the
 * link-state map, the last-heard store and notifications. Pollers that keep running are cut off by
 * withTimeoutOrNull, so each test sees the passes that fit into 300 or 500 ms. fresh clears the
 * two stores with restart and empties the link maps and echo peer, so values seeded by one test do
 * not reach another.
 */
package se.lornefen.darthvader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        restart(SmsStore); restart(LastHeardStore)
        listOf(NativeCore.dmr, NativeCore.svx, NativeCore.iax).forEach { it.clear() }; NativeCore.echoPeer = ""
        // Both DMR links are present with empty argument lists. pollDmrLinks is expected to report
        // each of them as connected.
        NativeCore.dmr["BM"] = emptyList(); NativeCore.dmr["TGIF"] = emptyList()
    }

    @Test fun pollDmrLinksReadsEachLinkLine() = runBlocking {
        val links = mutableStateOf(emptyMap<String, Pair<String, Boolean>>())
        withTimeoutOrNull(300) { pollDmrLinks(links) }
        assertEquals(mapOf("BM" to ("connected" to true), "TGIF" to ("connected" to true)), links.value)
    }

    @Test fun pollLastHeardNotesEveryModeUnderItsName() = runBlocking {
        // Two rows for the same link, the second with only four fields. Both must still be noted.
        NativeCore.dmrHeard["BM"] = "2001\tTG91\t2\t5\t7\t1\t-80\n2002\tTG9\t1\t6"
        // The SVX entry with nine zero arguments makes that link present, so its heard row is
        // read.
        NativeCore.svx["SVX"] = List(9) { 0 }; NativeCore.svxHeard["SVX"] = "SM0ABC\t240\t10"
        for (d in listOf("ysf", "m17", "nxdn", "p25"))
            // For each of these modes a saved peer is given a label equal to the talker key below.
            saveList(ctx.getSharedPreferences(d, Context.MODE_PRIVATE), "peers", listOf(mapOf("label" to d)))
        NativeCore.ysfTalkers["ysf"] = "SM1Y"; NativeCore.m17Talkers["m17"] = "SM2M"
        NativeCore.nxdnTalkers["nxdn"] = 3001; NativeCore.p25Talkers["p25"] = 4001
        // The node is put in iaxKeyed so its talker 2000 is noted.
        NativeCore.iax["node"] = "2000"; NativeCore.iaxKeyed += "node"
        withTimeoutOrNull(500) { pollLastHeard(ctx) }
        assertEquals(setOf("DMR BM 2001", "DMR BM 2002", "SvxLink SVX SM0ABC", "YSF ysf SM1Y", "M17 m17 SM2M",
            "NXDN nxdn 3001", "P25 p25 4001", "AllStar node node 2000"),
            LastHeardStore.entries(ctx).map { "${it.mode} ${it.server} ${it.call.ifBlank { "${it.src}" }}" }.toSet())
    }

    @Test fun pollIncomingNotifiesEachMessageOnce() {
        NativeCore.inboundSms.clear(); NativeCore.echoChat.clear()
        NativeCore.inboundSms += "100\t2001\t3001\t1\tsms\thello"
        NativeCore.echoChat += "SM0ABC>hi"
        // The second poll must not post the same SMS or chat line again, so exactly one
        // notification per message remains.
        pollIncoming(ctx); pollIncoming(ctx)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals(listOf("DMR SMS from 2001", "EchoLink: SM0ABC"),
            nm.allNotifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" }.sorted())
    }
}
