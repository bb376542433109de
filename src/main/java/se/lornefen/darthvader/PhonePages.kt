package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PhoneOperatePage() { Text("TODO") }

@Composable
internal fun PhoneSettings(guard: DirtyGuard) { SectionTitle("Phone") }
