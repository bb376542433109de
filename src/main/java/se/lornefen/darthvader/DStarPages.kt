package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DStarOperatePage() { Text("TODO") }

@Composable
internal fun DStarSettings(guard: DirtyGuard) { SectionTitle("DStar") }
