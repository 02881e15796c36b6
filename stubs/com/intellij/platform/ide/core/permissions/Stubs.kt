// Stand-in of the host platform, written from this project's callers.
package com.intellij.platform.ide.core.permissions

import com.intellij.openapi.client.ClientAppSession

// A permission an action may require, known by its id
interface Permission {
  val id: String

  fun isGranted(session: ClientAppSession): Boolean
}
