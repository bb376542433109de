package se.lornefen.darthvader

import androidx.compose.ui.text.font.FontFamily

/** Monospace font for module letters and callsigns. */
val Mono: FontFamily = FontFamily.Monospace
