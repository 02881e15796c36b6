// Stand-in of the host platform, written from this project's callers.
package com.intellij.ide

import java.util.prefs.Preferences

// Per-user machine settings on java.util.prefs
object Prefs {
  private val node: Preferences get() = Preferences.userRoot().node("rd")

  @JvmStatic
  fun get(key: String, default: String?): String? = node.get(key, default)

  @JvmStatic
  fun put(key: String, value: String) = node.put(key, value)
}
