// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

class IdeFocusManager private constructor() {
  fun requestFocusInProject(c: Component, project: Project?) {
    c.requestFocusInWindow()
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
