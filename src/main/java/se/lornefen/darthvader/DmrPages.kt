package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DmrOperatePage() { Text("TODO") }

@Composable
internal fun DmrAprsOperatePage() { Text("TODO") }

@Composable
internal fun DmrSettings(guard: DirtyGuard) { SectionTitle("Dmr") }

@Composable
internal fun DmrAprsSettings() { SectionTitle("DmrAprs") }
