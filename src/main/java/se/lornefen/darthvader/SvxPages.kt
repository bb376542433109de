package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SvxOperatePage() { Text("TODO") }

@Composable
internal fun SvxSettings(guard: DirtyGuard) { SectionTitle("Svx") }
