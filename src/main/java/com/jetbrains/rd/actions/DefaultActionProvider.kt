package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/**
 * File-private constant, so only code in this file can use this suffix.
 */
private const val CUSTOMIZED_SUFFIX = "__customized"

// Registered actions through the ActionManager, others through the ids of DynamicActionsIdHolder.
// A customized copy of an action is registered under its id plus the suffix and stands for it.
object DefaultActionProvider : ActionProvider {
  override fun getAction(model: ActionRegistrationModel): AnAction? {
    val id = model.actionId
    if (isDynamicId(id)) return DynamicActionsIdHolder.getAction(id)
    val manager = ActionManager.getInstance()
    return manager.getAction(id + CUSTOMIZED_SUFFIX) ?: manager.getAction(id)
  }

  override fun getId(action: AnAction): String? = ActionManager.getInstance().getId(action)?.removeSuffix(CUSTOMIZED_SUFFIX)

  override fun isDynamicId(id: String): Boolean = id.startsWith(DynamicActionsIdHolder.DYNAMIC_ID_PREFIX)
}
