package se.lornefen.darthvader

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

// Pinch + 1-finger pan — works while the page is unzoomed (to start zooming) and while zoomed.
// Runs on the Initial pass and never requires slop / drag-threshold consumption, so single-finger
// touches pass through unconsumed at 1×. Single-finger pan only applies while zoomed.
// The scale is saved once a gesture that zoomed has ended.
suspend fun PointerInputScope.zoomContainerGestures(
    appCtx:        Context,
    offset:        MutableState<Offset>,
    containerSize: MutableState<IntSize>,
) {
    awaitEachGesture {
        // The Initial pass lets this parent see events before its children, and requireUnconsumed
        // = false starts a gesture even if a child already consumed the down.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var changed = false
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = event.changes.count { it.pressed }
            if (pressed >= 2) {
                // Two or more fingers: zoom + pan.
                val zoomChange = event.calculateZoom()
                val panChange  = event.calculatePan()
                // Scale stays within 1× to 2×, e.g. 1.8 × 1.25 = 2.25 becomes 2.0.
                val newScale   = (ZoomState.scale * zoomChange).coerceIn(1f, 2f)
                ZoomState.scale = newScale
                offset.value    = zoomContainerClamp(containerSize, offset.value + panChange, newScale)
                // Consumed so children do not also act on a pinch.
                event.changes.forEach { it.consume() }
                changed = true
            } else if (pressed == 1 && ZoomState.scale > 1f) {
                // One-finger pan — only when zoomed. Pass-through when at 1×.
                val panChange = event.calculatePan()
                // A zero pan is left unconsumed, so taps still reach children while zoomed.
                if (panChange != Offset.Zero) {
                    offset.value = zoomContainerClamp(containerSize, offset.value + panChange, ZoomState.scale)
                    event.changes.forEach { it.consume() }
                }
            }
        } while (event.changes.any { it.pressed })
        // Only a two-finger event sets changed, so one-finger pans never save.
        if (changed) ZoomPrefs.save(appCtx, ZoomState.scale)
    }
}
