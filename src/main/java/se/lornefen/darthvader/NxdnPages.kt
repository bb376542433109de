/*
 * Provides the NXDN operate page and settings section. The operate page lists saved entries with
 * each connected link's polled talkgroup. Under each entry it polls that link's talker every half
 * second, showing a banner and noting last heard while one is on air. Settings also edit the NXDN
 * callsign and RID.
 */
package se.lornefen.darthvader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** NXDN links; while a talker is on air on one, its banner shows and it is noted in last heard. */
@Composable
internal fun NxdnOperatePage() {
    val ctx = LocalContext.current
    val connected = polledLinks { NativeCore.nxdnConnectedList() }
    LinkRows("nxdn", connected.mapValues { "connected, TG ${it.value}" }, { NxdnLinks.start(ctx, it) }, { NxdnLinks.stop(it) }) { p ->
        val label = p["label"].orEmpty()
        val talker = remember(label) { mutableStateOf(0) }
        // Keyed on label, so the loop restarts if a row's entry changes; a value of 0 means no
        // talker.
        LaunchedEffect(label) { while (true) { talker.value = NativeCore.nxdnTalker(label); delay(500) } }
        val id = talker.value
        if (id != 0) {
            val tv = Talker.numeric(ctx, "NXDN", id, call = RadioId.nxdnCall(id), country = RadioId.nxdnCountry(id))
            RxBanner(tv.spoken, tv.visual)
            // Keyed on id, so noting runs once per new talker id, not on every recomposition.
            LaunchedEffect(id) { noteNxdnVoice(ctx, label, talker) }
        }
    }
}

@Composable
internal fun NxdnSettings(guard: DirtyGuard) {
    val ctx = LocalContext.current
    PeerListSection("NXDN", "nxdn", guard, ::splitHostForm, ::joinHostForm, pick = { HostLists.nxdn(ctx).map { it.item() } }) { form ->
        val audioEd = remember { mutableStateOf(false) }
        NxdnServerEditorContent(form.str("label"), audioEd, form.str("host"), form.str("port"), form.str("tg"),
            form.str("ran"), form.bool("autoconnect"))()
        if (audioEd.value) AudioChainDialog("NXDN", form.str("label").value) { audioEd.value = false }
    }
    PrefTextField("nxdn", "callsign", "NXDN callsign (blank: general)")
    PrefTextField("nxdn", "rid", "NXDN RID", { it.filter(Char::isDigit) })
}
