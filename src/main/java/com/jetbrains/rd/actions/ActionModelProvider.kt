/*
 * Providers registered under the extension point turn an action into the registration model a
 * client session receives, and a provider returning null leaves the action to the next one. The
 * default provider builds a model for any action from its template presentation. That model has no
 * shortcuts, empty access requirements and no toggled state.
 */
package com.jetbrains.rd.actions

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.OwnerAccessRequirementsModel
import com.jetbrains.rd.util.lifetime.Lifetime

// Builds the model a client session registers an action by; null leaves it to the next provider
interface ActionModelProvider {
  fun createModel(session: ClientAppSession, lifetime: Lifetime, actionId: String, action: AnAction): ActionRegistrationModel?

  companion object {
    val EP_NAME: ExtensionPointName<ActionModelProvider> = ExtensionPointName.create("com.jetbrains.rd.actionModelProvider")
  }
}

// Any action, from its template presentation
class DefaultActionModelProvider : ActionModelProvider {
  override fun createModel(session: ClientAppSession, lifetime: Lifetime, actionId: String, action: AnAction): ActionRegistrationModel {
    val presentation = action.templatePresentation.toModel(action, session)
    // The model is marked as a group only when the action is an ActionGroup subclass. The
    // dumb-awareness and hint-ignore flags are read from the action itself.
    return ActionModel(presentation, listOf(), OwnerAccessRequirementsModel(), null, action is ActionGroup, action.isDumbAware,
                       HintManagerImpl.isActionToIgnore(action), actionId)
  }
}
