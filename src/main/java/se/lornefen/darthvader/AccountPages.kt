package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AccountOperatePage() { Text("TODO") }

@Composable
internal fun AccountSettings() { SectionTitle("Account") }
