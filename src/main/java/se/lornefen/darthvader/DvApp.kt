/*
 * Acts as the app's root composable. It holds the app-wide UI state: navigation, the selected tab,
 * settings focus, the unsaved-edit guard, update info and the dialog flags. It connects DirtyGuard
 * to a pending-leave action and intercepts Back only while edits are unsaved. One LaunchedEffect
 * loads the theme and zoom, starts the call and Wi-Fi guards and launches the background loops.
 * Colours follow the theme mode, and everything is then handed to DvAppContent inside a Scaffold.
 */
package se.lornefen.darthvader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

@Composable
fun DvApp() {
    // The launched loops and guards get the application context, which outlives the activity.
    val appCtx = LocalContext.current.applicationContext
    val nav = rememberNavController()
    val selected = remember { mutableIntStateOf(0) }
    val settingsFocus = remember { mutableStateOf<String?>(null) }
    val dirtyGuard = remember { DirtyGuard() }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    val showExit = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val pendingLeave: MutableState<(() -> Unit)?> = remember { mutableStateOf(null) }
    val showHeard = remember { mutableStateOf(false) }
    // Reassigned on every recomposition. A leave request with unsaved edits is parked in
    // pendingLeave instead of running at once.
    dirtyGuard.askLeave = { pendingLeave.value = it }
    // Back is only intercepted while edits are unsaved. It then goes through the leave question
    // before popping the back stack.
    BackHandler(enabled = dirtyGuard.dirty) { dirtyGuard.leave { nav.popBackStack() } }

    // Runs once for the lifetime of this composition. The theme and zoom are loaded before the
    // loops start, and the launched children run concurrently and are cancelled when DvApp leaves
    // composition.
    LaunchedEffect(Unit) {
        ThemeState.mode = ThemePrefs.load(appCtx)
        ZoomState.scale = ZoomPrefs.load(appCtx)
        CallGuard.start(appCtx)
        WifiGuard.start(appCtx)
        launch { startupOnIo(appCtx) }
        launch { pollLoop(appCtx) }
        launch { pollLastHeard(appCtx) }
        launch { beaconLoop(appCtx) }
        launch { aprsIsBeaconLoop(appCtx) }
        launch { checkForUpdate(appCtx, update) }
        launch { loadNxdnIdsOnIo(appCtx) }
        launch { ensureRadioAndRepeaterIds(appCtx) }
    }

    // High contrast counts as dark, so it builds on the dark scheme.
    val dark = when (ThemeState.mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark, ThemeMode.HighContrast -> true
    }
    val colors = when {
        // High contrast uses yellow primary on black, with white text on the background and
        // surfaces.
        ThemeState.mode == ThemeMode.HighContrast -> darkColorScheme(
            primary = Color.Yellow, onPrimary = Color.Black, background = Color.Black,
            surface = Color.Black, onBackground = Color.White, onSurface = Color.White)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colors) {
        Scaffold(
            topBar = { topAppBarContent(showAbout, showExit) },
            // Called through the class's own invoke: the compose plugin gives classes that
            // implement a composable function type no bridge for the generic Function3.invoke.
            content = { DvAppContent(appCtx, nav, selected, settingsFocus, dirtyGuard, update,
                showExit, showAbout, pendingLeave, showHeard)(it) },
        )
    }
}
