package com.jetbrains.rd.ide.model

// What a presentation sends: flags are its raw bits; null text, icon or description means the template's
data class PresentationModel(
  val flags: Int,
  val text: String?,
  val icon: IconUpdate?,
  val description: String?,
  val clientProperties: List<NameValue>?,
  val shouldCache: Boolean,
  val permissions: List<PermissionModel>?
)

// icon null: no icon
data class IconUpdate(val icon: IconModel?)

// The pixels of an icon, row by row, as ARGB
class IconModel(val width: Int, val height: Int, val argb: IntArray) {
  /**
   * Arrays compare by content here; the default equals would compare them by identity.
   */
  override fun equals(other: Any?) =
    other is IconModel && width == other.width && height == other.height && argb.contentEquals(other.argb)

  /**
   * Agrees with equals. For a 16×16 icon the first part is 31*(31*16+16) = 15872, plus the content
   * hash of the array.
   */
  override fun hashCode() = 31 * (31 * width + height) + argb.contentHashCode()
}

// A client property of a presentation
abstract class NameValue {
  abstract val name: String
}

data class NameBooleanValue(val value: Boolean, override val name: String) : NameValue()

data class NameIntegerValue(val value: Int, override val name: String) : NameValue()

data class NameStringValue(val value: String, override val name: String) : NameValue()

data class NameIconValue(val value: IconModel, override val name: String) : NameValue()

// An enum constant by its class's short name and ordinal
data class NameEnumValue(val enum: String, val ordinal: Int, override val name: String) : NameValue()

/**
 * The id alone identifies a permission across the protocol.
 */
data class PermissionModel(val id: String)

// Who may run an action; no requirements yet
class OwnerAccessRequirementsModel {
  /**
   * All instances are equal, and the constant hash agrees with that.
   */
  override fun equals(other: Any?) = other is OwnerAccessRequirementsModel
  override fun hashCode() = 0
}

/**
 * actionId ties a registration back to the action it was built for.
 */
abstract class ActionRegistrationModel {
  abstract val actionId: String
}

data class ActionModel(
  val presentation: PresentationModel,
  val shortcuts: List<String>,
  val accessRequirements: OwnerAccessRequirementsModel,
  val toggled: Boolean?,
  val isGroup: Boolean,
  val isDumbAware: Boolean,
  val isActionToIgnore: Boolean,
  override val actionId: String
) : ActionRegistrationModel()
