package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun YsfOperatePage() { Text("TODO") }

@Composable
internal fun YsfSettings(guard: DirtyGuard) { SectionTitle("Ysf") }
