package se.lornefen.darthvader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun GeneralSettings() { SectionTitle("General") }

@Composable
internal fun AudioSettings() { SectionTitle("Audio") }

@Composable
internal fun DbSettings() { SectionTitle("Db") }
