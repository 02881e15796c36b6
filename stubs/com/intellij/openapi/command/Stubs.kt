// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }

// Commands run at once; a command started inside another one runs as part of it.
class CommandProcessor private constructor() {
  var currentCommand: Runnable? = null
    private set
  val isCommandInProgress: Boolean get() = currentCommand != null

  /**
   * Name, groupId and confirmationPolicy are ignored here, unlike the platform's command and undo
   * handling.
   */
  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?,
                     confirmationPolicy: UndoConfirmationPolicy = UndoConfirmationPolicy.DEFAULT) {
    if (currentCommand != null) return runnable.run()
    currentCommand = runnable
    try {
      runnable.run()
    }
    finally {
      currentCommand = null
    }
  }

  fun runUndoTransparentAction(action: Runnable) = action.run()

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
