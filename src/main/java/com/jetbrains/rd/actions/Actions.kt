/*
 * Converts action presentations between the IDE's Presentation objects and the protocol's
 * PresentationModel in both directions, and turns actions into registration models for a client
 * session. Sending goes through Presentation.toModel, which reads the private flag word and client
 * property map through two VarHandles. Receiving goes through applyPresentationModel, which writes
 * flags and properties back through the same handles. Map entries whose keys start with
 * "internal." are not sent, and on the receiving side only the target's own entries with that
 * prefix survive.
 */
package com.jetbrains.rd.actions

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.execution.Executor
import com.intellij.execution.ExecutorActionStatus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.util.BitUtil
import com.intellij.util.SmartFMap
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconUpdate
import com.jetbrains.rd.ide.model.NameBooleanValue
import com.jetbrains.rd.ide.model.NameEnumValue
import com.jetbrains.rd.ide.model.NameIconValue
import com.jetbrains.rd.ide.model.NameIntegerValue
import com.jetbrains.rd.ide.model.NameStringValue
import com.jetbrains.rd.ide.model.NameValue
import com.jetbrains.rd.ide.model.OwnerAccessRequirementsModel
import com.jetbrains.rd.ide.model.PermissionModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.icons.fromModel as fromModelIcon
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.invoke.MethodHandles
import java.lang.invoke.VarHandle
import javax.swing.Icon
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
val SET_TOGGLE_ACTION_STATE_KEY = Key.create<Boolean>("SET_TOGGLE_ACTION_STATE_KEY")

@ApiStatus.Internal
val IS_CUSTOM_COMPONENT_ACTION: Key<Boolean> = Key.create<Boolean>("internal.CUSTOM_COMPONENT_ACTION")

/**
 * Bit masks into the int read through PresentationFlags; for example, flags of 3 have both enabled
 * and visible set, and 4096 marks a template presentation.
 */
private const val IS_ENABLED = 1
private const val IS_VISIBLE = 2
private const val IS_TEMPLATE = 4096

// Direct access to Presentation's private flags and client property map
private val PresentationFlags: VarHandle = MethodHandles
  .privateLookupIn(Presentation::class.java, MethodHandles.lookup())
  .findVarHandle(Presentation::class.java, "myFlags", Int::class.java)

private val PresentationClientProps: VarHandle = MethodHandles
  .privateLookupIn(Presentation::class.java, MethodHandles.lookup())
  .findVarHandle(Presentation::class.java, "myUserMap", SmartFMap::class.java)


/**
 * A text, description or icon that is the same object as in the action's template is sent as null,
 * so the receiver can fall back to the template. A template presentation is never compared with
 * itself, so it is always sent in full.
 */
fun Presentation.toModel(action: AnAction?, session: ClientAppSession): PresentationModel {
  val templatePresentation = action?.templatePresentation?.takeUnless { it == this }

  val componentProvider = action as? CustomComponentAction ?: getClientProperty(ActionUtil.COMPONENT_PROVIDER)
  // Actions that supply their own component are marked for caching on the receiving side.
  val shouldCache = componentProvider != null

  @Suppress("UNCHECKED_CAST")
  val clientProperties = PresentationClientProps[this] as SmartFMap<String, Any>
  // Adds the custom-component marker ahead of the map entries, but only when an action is given.
  val extraProps = if (action != null && componentProvider != null) {
    sequenceOf(NameBooleanValue(true, IS_CUSTOM_COMPONENT_ACTION.toString()))
  }
  else {
    emptySequence()
  }

  var flags = PresentationFlags[this] as Int
  // When the session reports any permissions, the sent enabled bit is cleared whatever the local
  // state, and the permissions travel alongside.
  val permissionModels = getPermissions(this, session, action)?.map(Permission::toModel)
  if (permissionModels != null) {
    flags = BitUtil.set(flags, IS_ENABLED, false)
  }
  return PresentationModel(
    flags = flags,
    text = textWithMnemonic.takeUnless { templatePresentation != null && textWithMnemonic === templatePresentation.textWithMnemonic },
    icon = action?.let { if (templatePresentation == null || icon !== templatePresentation.icon) IconUpdate(icon?.toModel()) else null },
    description = description.takeUnless { templatePresentation != null && description === templatePresentation.description },
    clientProperties = (extraProps + clientProperties.entries.asSequence().mapNotNull { (k, v) -> toNameValue(k, v) }).toList().takeIf { it.isNotEmpty() },
    shouldCache = shouldCache,
    permissions = permissionModels
  )
}

/**
 * A null text or description leaves the current value in place. A null icon model restores the
 * template icon, or keeps the current icon when there is no action. An IconUpdate holding a null
 * icon clears the icon.
 */
fun applyPresentationModel(action: AnAction?, presentation: Presentation, model: PresentationModel) {
  model.copyFlagsTo(presentation)

  model.description?.let { presentation.description = it }
  model.text?.let { presentation.text = Executor.shortenNameIfNeeded(it) }
  val iconModel = model.icon
  presentation.icon = if (iconModel == null) {
    if (action == null) presentation.icon else action.templatePresentation.icon
  }
  else {
    iconModel.icon?.fromModelIcon()
  }

  model.copyClientPropertiesTo(presentation)

  // Written even when the model carries no permissions, so a previous value does not linger.
  val permissions = model.permissions?.map(PermissionModel::fromModel)
  presentation.putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, permissions)
}

private fun isInternalKey(name: String): Boolean {
  return name.startsWith("internal.")
}

fun PresentationModel.isEnabled(): Boolean = BitUtil.isSet(flags, IS_ENABLED)

fun PresentationModel.isVisible(): Boolean = BitUtil.isSet(flags, IS_VISIBLE)

/**
 * For a template presentation, the enabled, visible and template bits keep their local values and
 * only the other bits come from the model. For any other presentation the template bit is forced
 * off, so a model cannot turn it into a template.
 */
fun PresentationModel.copyFlagsTo(presentation: Presentation) {
  var newFlags = flags
  if (presentation.isTemplate) {
    newFlags = BitUtil.set(newFlags, IS_ENABLED, presentation.isEnabled)
    newFlags = BitUtil.set(newFlags, IS_VISIBLE, presentation.isVisible)
    newFlags = BitUtil.set(newFlags, IS_TEMPLATE, presentation.isTemplate)
  }
  else {
    newFlags = BitUtil.set(newFlags, IS_TEMPLATE, false)
  }
  PresentationFlags.set(presentation, newFlags)
}

/**
 * Values of types other than these five are dropped. ExecutorActionStatus is sent by ordinal, so
 * both sides need the same constant order.
 */
private fun toNameValue(name: String, value: Any): NameValue? {
  return when {
    isInternalKey(name) -> null
    value is Boolean -> NameBooleanValue(value, name)
    value is Int -> NameIntegerValue(value, name)
    value is String -> NameStringValue(value, name)
    value is Icon -> value.toModel()?.let { NameIconValue(it, name) }
    value is ExecutorActionStatus -> NameEnumValue(enum = "ExecutorActionStatus", ordinal = value.ordinal, name = name)
    else -> null
  }
}

/**
 * The map is rebuilt rather than merged: existing internal entries are kept, and every other
 * existing entry is replaced by the model's entries. A null property list returns early and leaves
 * the map untouched.
 */
fun PresentationModel.copyClientPropertiesTo(presentation: Presentation) {
  val clientProperties = clientProperties ?: return
  var map: SmartFMap<String, Any> = SmartFMap.emptyMap()
  @Suppress("UNCHECKED_CAST")
  for (entry in (PresentationClientProps[presentation] as SmartFMap<String, Any>).entries) {
    val k = entry.key
    if (isInternalKey(k)) {
      map = map.plus(k, entry.value)
    }
  }

  for (pv in clientProperties) {
    map = when {
      // Incoming internal keys are ignored, so a remote side cannot overwrite local internal
      // state.
      isInternalKey(pv.name) -> map
      pv is NameBooleanValue -> map.plus(pv.name, pv.value)
      pv is NameIntegerValue -> map.plus(pv.name, pv.value)
      pv is NameStringValue -> map.plus(pv.name, pv.value)
      pv is NameIconValue -> map.plus(pv.name, pv.value.fromModelIcon())
      pv is NameEnumValue -> {
        if (pv.enum == "ExecutorActionStatus") {
          map.plus(pv.name, ExecutorActionStatus.entries[pv.ordinal])
        }
        else {
          map
        }
      }
      else -> map
    }

  }
  PresentationClientProps.set(presentation, map)
}

fun ActionRegistrationModel.fromModel(): AnAction? {
  return ActionProvider.getAction(this)
}

/**
 * Uses the action's registered ID unless it is dynamic. Otherwise it uses an ID that the session's
 * holder ties to the given lifetime.
 */
fun AnAction.toBeModel(lifetime: Lifetime, session: ClientAppSession): ActionRegistrationModel? {
  val holder = session.getService(DynamicActionsIdHolder::class.java) ?: error("Can't find service for $session")
  val actionId: String = ActionProvider.getId(this)?.takeUnless { ActionProvider.isDynamicId(it) } ?: holder.getOrCreateIdForLifetime(this, lifetime)
  val result = ActionFilterProvider.applyFilters(session, actionId, this)

  return when (result) {
    // FORBIDDEN is handled like OK here. The first extension that returns a model wins.
    ActionFilterResult.OK, ActionFilterResult.FORBIDDEN ->
      ActionModelProvider.EP_NAME.computeSafeIfAny {
        it.createModel(session, lifetime, actionId, this)
      }
    ActionFilterResult.REMOVE -> null
    ActionFilterResult.DISABLE -> createDisabledActionModel(this, actionId, session)
  }
}

/**
 * Builds the model from the template presentation and then clears its enabled bit, so the action
 * shows but cannot be invoked.
 */
private fun createDisabledActionModel(action: AnAction, actionId: String, session: ClientAppSession): ActionRegistrationModel {
  val model = OwnerAccessRequirementsModel()
  val templatePresentation = action.templatePresentation
  val presentationModel = templatePresentation.toModel(action, session)
  val isActionToIgnore = HintManagerImpl.isActionToIgnore(action)

  return ActionModel(presentationModel.copy(
    flags = BitUtil.set(presentationModel.flags, IS_ENABLED, false)
  ), listOf(), model, null, false, action.isDumbAware, isActionToIgnore, actionId)
}
