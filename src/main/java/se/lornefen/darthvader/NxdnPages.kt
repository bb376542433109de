package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NxdnOperatePage() { Text("TODO") }

@Composable
internal fun NxdnSettings(guard: DirtyGuard) { SectionTitle("Nxdn") }
