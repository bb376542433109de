/*
 * Stacks every settings section in one scrolling column and scrolls to the section named by
 * settingsFocus. Each Section writes its top position into tops on layout. The effect keyed on
 * settingsFocus looks that name up and animates the scroll there. A null name, or one that matches
 * no Section name exactly, does nothing.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp

/** Settings: one section per part; settingsFocus names the section to scroll to. */
@Composable
internal fun SettingsDestination(dirtyGuard: DirtyGuard, settingsFocus: MutableState<String?>) {
    val scroll = rememberScrollState()
    // A plain HashMap, not state, so writing positions never causes a recomposition; remember
    // keeps it across recompositions.
    val tops = remember { HashMap<String, Int>() }
    // Local wrapper that records the section's top under name after each layout, relative to its
    // parent column.
    @Composable
    fun Section(name: String, content: @Composable () -> Unit) = Column(
        Modifier.fillMaxWidth().onGloballyPositioned { tops[name] = it.positionInParent().y.toInt() },
    ) { content() }
    Column(Modifier.fillMaxWidth().verticalScroll(scroll).padding(12.dp)) {
        Section("General") { GeneralSettings() }
        Section("DMR") { DmrSettings(dirtyGuard) }
        Section("SvxLink") { SvxSettings(dirtyGuard) }
        Section("AllStar") { AllStarSettings(dirtyGuard) }
        Section("YSF") { YsfSettings(dirtyGuard) }
        Section("NXDN") { NxdnSettings(dirtyGuard) }
        Section("M17") { M17Settings(dirtyGuard) }
        Section("P25") { P25Settings(dirtyGuard) }
        Section("D-STAR") { DStarSettings(dirtyGuard) }
        Section("EchoLink") { EchoLinkSettings() }
        Section("APRS-IS") { AprsIsSettings(dirtyGuard) }
        Section("DMR APRS") { DmrAprsSettings() }
        Section("DAPNET") { DapnetSettings() }
        Section("Phone") { PhoneSettings(dirtyGuard) }
        Section("Account") { AccountSettings() }
        Section("Audio") { AudioSettings() }
        Section("Databases") { DbSettings() }
    }
    // Runs again only when settingsFocus changes; setting the same name twice does not scroll
    // again, since the value is never cleared here.
    LaunchedEffect(settingsFocus.value) {
        settingsFocus.value?.let { tops[it] }?.let { scroll.animateScrollTo(it) }
    }
}
