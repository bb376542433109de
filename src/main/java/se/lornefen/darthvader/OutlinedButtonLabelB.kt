/*
 * Shows a string as plain Material 3 text, usable only within this file.
 */
package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun OutlinedButtonLabelB(lbl: String) = Text(lbl)
