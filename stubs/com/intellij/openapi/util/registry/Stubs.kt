// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.util.registry

object Registry {
  // A system property of the key's name overrides the default.
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
