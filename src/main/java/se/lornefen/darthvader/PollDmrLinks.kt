/*
 * Every 1.5 seconds, reads the native DMR link list, one tab-separated line per link, and replaces
 * the state's map of label to (status, listening).
 */
package se.lornefen.darthvader

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun pollDmrLinks(links: MutableState<Map<String, Pair<String, Boolean>>>) {
  while (true) {
    val out = mutableMapOf<String, Pair<String, Boolean>>()
    NativeCore.dmrConnectedList().split('\n').filter { it.isNotBlank() }.forEach { line ->
      val cols = line.split('\t')
      val label = cols.getOrElse(0) { "" }
      val status = cols.getOrElse(1) { "" }
      // A missing column becomes empty text. Listening is true only when the third column is
      // exactly "1".
      val listening = cols.getOrElse(2) { "0" } == "1"
      out[label] = status to listening
    }
    links.value = out
    delay(1500)
  }
}
