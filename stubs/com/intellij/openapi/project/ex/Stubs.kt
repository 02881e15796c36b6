// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.project.ex

import com.intellij.openapi.project.Project

interface ProjectEx : Project {
  // false while the project is being set up
  val isComponentCreated: Boolean
}
