package se.lornefen.darthvader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** Keeps the pan offset within the area uncovered by the zoom (top-left origin, as DvAppContent). */
fun zoomContainerClamp(containerSize: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
    val maxX = containerSize.value.width * (scale - 1f)
    val maxY = containerSize.value.height * (scale - 1f)
    return Offset(offset.x.coerceIn(-maxX, 0f), offset.y.coerceIn(-maxY, 0f))
}
