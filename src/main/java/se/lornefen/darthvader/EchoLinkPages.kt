package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun EchoLinkOperatePage() { Text("TODO") }

@Composable
internal fun EchoLinkSettings() { SectionTitle("EchoLink") }
