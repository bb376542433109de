package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun P25OperatePage() { Text("TODO") }

@Composable
internal fun P25Settings(guard: DirtyGuard) { SectionTitle("P25") }
