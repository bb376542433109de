/*
 * Names the three top-level navigation destinations and their route strings.
 */
package se.lornefen.darthvader

internal enum class Dest(val route: String) { Home("home"), Operate("operate"), Settings("settings") }
