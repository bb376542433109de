/*
 * Builds the main content area inside the given padding: a zoomable, pannable box that holds the
 * navigation host for the home, operate and settings destinations, with dialogs and overlays
 * layered above it. Screen state arrives as shared mutable state holders, so a caller opens a
 * dialog by setting a value and each dialog closes itself by resetting that value. A pending leave
 * action waits in pendingLeave until the user saves, discards or dismisses, and in the first two
 * cases it runs only after the guard has acted.
 */
package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

/**
 * Implements a composable function type that takes PaddingValues, so an instance can be passed
 * wherever such a content lambda is expected.
 */
internal class DvAppContent(
    private val appCtx: Context,
    private val nav: NavHostController,
    private val selected: MutableIntState,
    private val settingsFocus: MutableState<String?>,
    private val dirtyGuard: DirtyGuard,
    private val update: MutableState<UpdateInfo?>,
    private val showExit: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val pendingLeave: MutableState<(() -> Unit)?>,
    private val showHeard: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
            val scale = ZoomState.scale
            val offset = remember { mutableStateOf(Offset.Zero) }
            // Size of the padded box in pixels. It stays zero until the first onSizeChanged, so
            // clamp pins the offset to zero before layout.
            val size = remember { mutableStateOf(IntSize.Zero) }
            // Keeps the pan offset within the area uncovered by the zoom
            fun clamp(off: Offset, scale: Float): Offset {
                // With the transform origin at the top-left corner, scaling pushes content right
                // and down by size × (scale − 1), so only negative translations are valid. For
                // example, width 1000 and scale 1.5 give maxX 500, which turns x −700 into −500
                // and x 20 into 0; at scale 1 only 0 is allowed.
                val maxX = size.value.width * (scale - 1f)
                val maxY = size.value.height * (scale - 1f)
                return Offset(off.x.coerceIn(-maxX, 0f), off.y.coerceIn(-maxY, 0f))
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .onSizeChanged { size.value = it }
                    .pointerInput(Unit) {
                        // The Unit key keeps one gesture coroutine for the box's lifetime. It
                        // still sees current values because it receives the state holders, not
                        // their values.
                        zoomContainerGestures(appCtx, offset, size)
                    }
                    .graphicsLayer {
                        scaleX = scale; scaleY = scale
                        // The offset is clamped only here, when the layer is built, so the drawn
                        // translation stays in bounds for the current scale whatever offset is
                        // stored.
                        val c = clamp(offset.value, scale)
                        translationX = c.x
                        translationY = c.y
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Box children are drawn in order, so everything declared after the NavHost sits
                // above the current destination.
                NavHost(
                    navController = nav,
                    startDestination = Dest.Home.route,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    composable(Dest.Home.route) { HomeDestination(selected, nav, showHeard) }
                    composable(Dest.Operate.route) { OperateDestination(selected) }
                    composable(Dest.Settings.route) { SettingsDestination(dirtyGuard, settingsFocus) }
                }

                // Update dialog
                update.value?.let { UpdateDialog(info = it, onDismiss = { update.value = null }) }

                // Exit confirmation dialog
                if (showExit.value) {
                    ExitDialog(onDismiss = { showExit.value = false })
                }

                // About page overlay
                if (showAbout.value) {
                    AboutPage(onClose = { showAbout.value = false })
                }

                // Dirty-state leave confirmation
                pendingLeave.value?.let { leave ->
                    AlertDialog(
                        onDismissRequest = { pendingLeave.value = null },
                        confirmButton = {
                            TextButton(onClick = { dirtyGuard.onSave(); pendingLeave.value = null; leave() }) { Text(stringResource(R.string.action_save)) }
                        },
                        dismissButton = { LeaveButtonContent(dirtyGuard, leave, pendingLeave)() },
                        title = { Text(stringResource(R.string.leave_title)) },
                        text = { Text(stringResource(R.string.leave_message)) },
                    )
                }

                // Last-heard overlay, shown above every destination.
                if (showHeard.value) {
                    // Declared last, so it covers every destination and the About page. The
                    // full-size Surface paints its own background beneath the page.
                    Surface(modifier = Modifier.fillMaxSize(), content = { HeardPageContent(showHeard)() })
                }
            }
    }
}
