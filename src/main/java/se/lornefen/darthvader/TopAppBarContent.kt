/*
 * Draws the top bar with the app title, an About button and a close icon. Each button only sets
 * its shared flag to true, and the bar never sets either flag back to false.
 */
package se.lornefen.darthvader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * TopAppBar is experimental Material 3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun topAppBarContent(showAbout: MutableState<Boolean>, showExit: MutableState<Boolean>) {
  TopAppBar(
    title = { Text("Darth Vader") },
    actions = {
      TextButton({ showAbout.value = true }) {
        Text("About")
      }
      IconButton({ showExit.value = true }) {
        Icon(Icons.Outlined.Close, contentDescription = "Exit")
      }
    },
  )
}
