package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DapnetOperatePage() { Text("TODO") }

@Composable
internal fun DapnetSettings() { SectionTitle("Dapnet") }
