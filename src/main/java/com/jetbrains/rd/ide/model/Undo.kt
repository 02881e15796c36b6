/*
 * Describes the undo commands that travel inside patches. A command's start and its finish are
 * each wrapped in an RdCmdItem, and both carry the same fields through RdPatchCmdBase, among them
 * a group id and undo metadata per project and editor. Every RdCmdId equals every other, so all
 * command items share one item id, and RdCmdItemVersion pairs that id with a Long hash. Group ids
 * compare by kind for the editor and delete groups, and by value for the string, int and document
 * groups.
 */
package com.jetbrains.rd.ide.model

// A command start or finish carried in a patch
data class RdCmdItem(val descriptor: RdPatchCmdBase) : RdPatchItem()

/**
 * Start and finish carry the same seven fields, so only the subclass tells which end of the
 * command an item marks.
 */
abstract class RdPatchCmdBase {
  abstract val commandId: Long
  abstract val commandProjectId: RdProjectId?
  abstract val groupId: RdCmdGroupId?
  abstract val commandName: RdCommandName?
  abstract val confirmationPolicy: RdUndoConfirmationPolicy
  abstract val isTransparent: Boolean
  abstract val commandMeta: List<RdUndoMeta>
}

data class RdPatchCmdStart(
  override val commandId: Long,
  override val commandProjectId: RdProjectId?,
  override val groupId: RdCmdGroupId?,
  override val commandName: RdCommandName?,
  override val confirmationPolicy: RdUndoConfirmationPolicy,
  override val isTransparent: Boolean,
  override val commandMeta: List<RdUndoMeta>
) : RdPatchCmdBase()

/**
 * These are separate data classes, so a start and a finish with equal fields are still unequal.
 */
data class RdPatchCmdFinish(
  override val commandId: Long,
  override val commandProjectId: RdProjectId?,
  override val groupId: RdCmdGroupId?,
  override val commandName: RdCommandName?,
  override val confirmationPolicy: RdUndoConfirmationPolicy,
  override val isTransparent: Boolean,
  override val commandMeta: List<RdUndoMeta>
) : RdPatchCmdBase()

// The one command item id: commands never make patches conflict
class RdCmdId : RdNonConflictingPatchItemId() {
  /**
   * Equality depends on the type alone: any two instances are equal and all hash to 1, so a set or
   * map keyed by it holds at most one entry.
   */
  override fun equals(other: Any?) = other is RdCmdId
  override fun hashCode() = 1
  override fun toString() = "RdCmdId"
}

/**
 * Two versions are equal exactly when their hashes are.
 */
data class RdCmdVersion(val hash: Long)

data class RdCmdItemVersion(val version: RdCmdVersion, override val id: RdCmdId) : RdPatchItemVersion()

data class RdCommandName(val name: String)

abstract class RdCmdGroupId

// The editor's typing and deleting groups: every instance is equal
class RdEdtGroupId : RdCmdGroupId() {
  override fun equals(other: Any?) = other is RdEdtGroupId
  override fun hashCode() = 2
  override fun toString() = "RdEdtGroupId"
}

/**
 * Follows the same scheme as RdEdtGroupId but with hash 3, so a delete group never equals an
 * editor group.
 */
class RdDelGroupId : RdCmdGroupId() {
  override fun equals(other: Any?) = other is RdDelGroupId
  override fun hashCode() = 3
  override fun toString() = "RdDelGroupId"
}

data class RdStringGroupId(val groupId: String) : RdCmdGroupId()

data class RdIntGroupId(val groupId: Int) : RdCmdGroupId()

/**
 * Groups by file, so equality rests on the equals of the RdFileId.
 */
data class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()

// Ids of files and file editors; the side that maps them defines their content and equality
abstract class RdFileId

abstract class RdFileEditorId

// isUnknown: an editor the other side cannot name
data class RdFileEditorIdStrict(val fileEditorId: RdFileEditorId?, val isUnknown: Boolean)

/**
 * Undo data for one project and one editor within a command; undoableActions is a list and keeps
 * the order it was given.
 */
data class RdUndoMeta(
  val undoProjectId: RdProjectId?,
  val fileEditorId: RdFileEditorIdStrict,
  val undoableActions: List<RdUndoableAction>,
  val isForcedGlobal: Boolean
)

/**
 * affectedFiles is nullable, so an action can leave its files unnamed, which is distinct from an
 * empty list.
 */
data class RdUndoableAction(val actionType: RdUndoableActionType, val affectedFiles: List<RdFileId>?, val isGlobal: Boolean)

enum class RdUndoableActionType { START_MARK, FINISH_MARK, MENTION_ONLY, EDITOR_CHANGE, NON_UNDOABLE, GLOBAL, OTHER }

enum class RdUndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }
