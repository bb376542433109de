package se.lornefen.darthvader

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun pollDmrLinks(links: MutableState<Map<String, Pair<String, Boolean>>>) {
  while (true) {
    val out = mutableMapOf<String, Pair<String, Boolean>>()
    NativeCore.dmrConnectedList().split('\n').filter { it.isNotBlank() }.forEach { line ->
      val p = line.split('\t')
      val tg = p.getOrElse(0) { "" }
      val dropping = p.getOrElse(1) { "" }
      val listening = p.getOrElse(2) { "0" } == "1"
      out[tg] = dropping to listening
    }
    links.value = out
    delay(1500)
  }
}
