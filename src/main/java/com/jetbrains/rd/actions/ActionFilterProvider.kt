package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Any value but OK is an objection.
 */
enum class ActionFilterResult { OK, FORBIDDEN, REMOVE, DISABLE }

// Decides how an action reaches a client session
interface ActionFilterProvider {
  fun filter(session: ClientAppSession, actionId: String, action: AnAction): ActionFilterResult

  companion object {
    val EP_NAME: ExtensionPointName<ActionFilterProvider> = ExtensionPointName.create("com.jetbrains.rd.actionFilterProvider")

    // The first objection of the registered filters, in their order; OK when none objects
    fun applyFilters(session: ClientAppSession, actionId: String, action: AnAction): ActionFilterResult {
      // This order decides which objection wins, and filters after the first objection are never
      // called.
      for (provider in EP_NAME.extensionList) {
        val result = provider.filter(session, actionId, action)
        if (result != ActionFilterResult.OK) return result
      }
      return ActionFilterResult.OK
    }
  }
}
