/*
 * Builds the Home screen: an adaptive grid with the Last heard and Settings buttons first, then
 * one button per entry of MODES. Picking a mode stores its index in the shared selected state and
 * then navigates to the Operate route. The tile matching the favourite read from the "general"
 * prefs gets a star.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** The modes of the Home grid; `selected` indexes this list. */
internal val MODES = listOf(
    "DMR", "SvxLink", "AllStar", "YSF", "NXDN", "M17", "P25", "D-STAR", "EchoLink",
    "APRS-IS", "DMR APRS", "DAPNET", "Phone", "Account",
)

/** The favourite mode, marked on its tile ("general"/"fav", kept by Fav). */
internal fun favPrefs(ctx: Context) = ctx.getSharedPreferences("general", Context.MODE_PRIVATE)

@Composable
internal fun HomeDestination(selected: MutableIntState, nav: NavHostController, showHeard: MutableState<Boolean>) {
    val ctx = LocalContext.current
    // Read on each composition, so a favourite changed elsewhere shows here once Home recomposes.
    val fav = Fav.get(favPrefs(ctx))
    // Adaptive(140.dp) fits as many columns of at least 140 dp as the width allows. For example,
    // on a 456 dp wide screen the 8 dp padding leaves 440 dp, which holds three columns.
    LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.fillMaxSize().padding(8.dp)) {
        item {
            OutlinedButton({ showHeard.value = true }, Modifier.fillMaxWidth().padding(4.dp)) { Text("Last heard") }
        }
        item {
            OutlinedButton({ nav.navigate(Dest.Settings.route) }, Modifier.fillMaxWidth().padding(4.dp)) { Text("Settings") }
        }
        // Iterating indices rather than names lets each button store its position i, which is what
        // selected indexes in MODES.
        items(MODES.indices.toList()) { i ->
            Button(
                onClick = { selected.intValue = i; nav.navigate(Dest.Operate.route) },
                modifier = Modifier.fillMaxWidth().padding(4.dp),
            ) { Text(if (MODES[i] == fav) "★ ${MODES[i]}" else MODES[i]) }
        }
    }
}
