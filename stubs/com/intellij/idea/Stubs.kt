// Stand-in of the host platform, written from this project's callers.
package com.intellij.idea

object AppMode {
  // Set by the system property rd.remote.dev.host=true
  @JvmStatic
  fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("rd.remote.dev.host")
}
