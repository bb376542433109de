package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AllStarOperatePage() { Text("TODO") }

@Composable
internal fun AllStarSettings(guard: DirtyGuard) { SectionTitle("AllStar") }
