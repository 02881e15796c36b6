// Stand-in of the host platform, written from this project's callers.
package com.intellij.configurationStore

import java.util.UUID

// Project service holding the project's id
class ProjectIdManager {
  var id: String? = UUID.randomUUID().toString()
}
