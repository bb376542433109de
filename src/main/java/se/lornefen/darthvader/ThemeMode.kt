/*
 * Four theme choices, saved by name, so renaming one drops saved values.
 */
package se.lornefen.darthvader

enum class ThemeMode { System, Light, Dark, HighContrast }
