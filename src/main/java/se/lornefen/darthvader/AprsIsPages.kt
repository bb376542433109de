package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AprsIsOperatePage() { Text("TODO") }

@Composable
internal fun AprsIsSettings(guard: DirtyGuard) { SectionTitle("AprsIs") }
