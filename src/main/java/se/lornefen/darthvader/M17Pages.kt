package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun M17OperatePage() { Text("TODO") }

@Composable
internal fun M17Settings(guard: DirtyGuard) { SectionTitle("M17") }
