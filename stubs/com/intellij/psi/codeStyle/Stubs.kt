// Stand-in of the host platform, written from this project's callers.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

// The code style an editor takes its tab settings from when it re-reads them.
class CodeStyleSettingsManager private constructor() {
  var tabSize = 4
  var useTabCharacter = false
  var modificationCount = 0L
    private set

  fun notifyCodeStyleSettingsChanged() {
    modificationCount++
  }

  companion object {
    private val KEY = Key.create<CodeStyleSettingsManager>("CodeStyleSettingsManager")
    private val default = CodeStyleSettingsManager()

    @JvmStatic
    fun getInstance(project: Project?): CodeStyleSettingsManager =
      if (project == null) default
      else project.getUserData(KEY) ?: CodeStyleSettingsManager().also { project.putUserData(KEY, it) }
  }
}
