package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel

interface ActionProvider {
  fun getAction(model: ActionRegistrationModel): AnAction?

  // The id the client knows the action by; null when the action is not registered
  fun getId(action: AnAction): String?

  fun isDynamicId(id: String): Boolean

  /**
   * Calls on ActionProvider itself go to DefaultActionProvider.
   */
  companion object : ActionProvider by DefaultActionProvider
}
