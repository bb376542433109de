/*
 * Shows the page of the mode chosen by selected: a header row with the mode name and a favourite
 * toggle, then that mode's own operate page. The index picks a mode string from MODES, and a when
 * on that exact string picks the page composable. The favourite is read from Fav into remembered
 * state and read back after each toggle, so the star shows what Fav stores.
 */
package se.lornefen.darthvader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The page of the selected mode. */
@Composable
internal fun OperateDestination(selected: MutableIntState) {
    val ctx = LocalContext.current
    // selected.intValue must be a valid index into MODES, or the lookup throws; because it is read
    // here, changing selected recomposes this page and switches the content.
    val mode = MODES[selected.intValue]
    // Remembered without a key, so it is read once while this page stays composed, and is
    // refreshed only by the toggle below.
    val fav = remember { mutableStateOf(Fav.get(favPrefs(ctx))) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row {
            Text(mode, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Reads the favourite back after toggling instead of assuming the result, so the star
            // follows what is stored.
            TextButton({ Fav.toggle(favPrefs(ctx), mode); fav.value = Fav.get(favPrefs(ctx)) }) {
                Text(if (fav.value == mode) "★ Fav" else "☆ Fav")
            }
        }
        // Matches the exact mode strings; a mode with no branch here shows only the header row.
        when (mode) {
            "DMR" -> DmrOperatePage()
            "SvxLink" -> SvxOperatePage()
            "AllStar" -> AllStarOperatePage()
            "YSF" -> YsfOperatePage()
            "NXDN" -> NxdnOperatePage()
            "M17" -> M17OperatePage()
            "P25" -> P25OperatePage()
            "D-STAR" -> DStarOperatePage()
            "EchoLink" -> EchoLinkOperatePage()
            "APRS-IS" -> AprsIsOperatePage()
            "DMR APRS" -> DmrAprsOperatePage()
            "DAPNET" -> DapnetOperatePage()
            "Phone" -> PhoneOperatePage()
            "Account" -> AccountOperatePage()
        }
    }
}
