// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.command.impl.cmd

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.CommandId
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

// A command start or finish: gives back what it was made with.
data class CmdEvent(
  private val id: CommandId,
  private val project: Project?,
  private val name: String?,
  private val groupId: Any?,
  private val confirmationPolicy: UndoConfirmationPolicy,
  private val recordOriginalReference: Boolean,
  private val isForeign: Boolean,
  private val isTransparent: Boolean,
  private val meta: CmdMeta,
) {
  fun id(): CommandId = id
  fun project(): Project? = project
  fun name(): String? = name
  fun groupId(): Any? = groupId
  fun confirmationPolicy(): UndoConfirmationPolicy = confirmationPolicy
  fun isTransparent(): Boolean = isTransparent
  fun meta(): CmdMeta = meta

  companion object {
    @JvmStatic
    fun create(id: CommandId, project: Project?, name: String?, groupId: Any?, confirmationPolicy: UndoConfirmationPolicy,
               recordOriginalReference: Boolean, isForeign: Boolean, meta: CmdMeta): CmdEvent =
      CmdEvent(id, project, name, groupId, confirmationPolicy, recordOriginalReference, isForeign, false, meta)

    @JvmStatic
    fun createTransparent(id: CommandId, isForeign: Boolean, meta: CmdMeta): CmdEvent =
      CmdEvent(id, null, null, null, UndoConfirmationPolicy.DEFAULT, false, isForeign, true, meta)
  }
}

data class CmdMeta(private val undoMeta: List<UndoMeta>) {
  fun undoMeta(): List<UndoMeta> = undoMeta

  companion object {
    @JvmStatic
    fun create(undoMeta: List<UndoMeta>): CmdMeta = CmdMeta(undoMeta)
  }
}

data class UndoMeta(
  private val undoProject: Project?,
  private val focusedEditor: FileEditor?,
  private val undoableActions: List<UndoableActionMeta>,
  private val isForcedGlobal: Boolean,
) {
  fun undoProject(): Project? = undoProject
  fun focusedEditor(): FileEditor? = focusedEditor
  fun undoableActions(): List<UndoableActionMeta> = undoableActions
  fun isForcedGlobal(): Boolean = isForcedGlobal

  companion object {
    @JvmStatic
    fun create(undoProject: Project?, focusedEditor: FileEditor?, undoableActions: List<UndoableActionMeta>, isForcedGlobal: Boolean): UndoMeta =
      UndoMeta(undoProject, focusedEditor, undoableActions, isForcedGlobal)
  }
}

class UndoableActionMeta(
  private val type: UndoableActionType,
  private val affectedDocuments: Array<DocumentReference>?,
  private val isGlobal: Boolean,
) {
  fun type(): UndoableActionType = type
  fun affectedDocuments(): Array<DocumentReference>? = affectedDocuments
  fun isGlobal(): Boolean = isGlobal

  override fun equals(other: Any?): Boolean =
    other is UndoableActionMeta && type == other.type && isGlobal == other.isGlobal && affectedDocuments.contentEquals(other.affectedDocuments)

  override fun hashCode(): Int = (type.hashCode() * 31 + affectedDocuments.contentHashCode()) * 31 + isGlobal.hashCode()

  override fun toString(): String = "UndoableActionMeta($type, ${affectedDocuments?.toList()}, global=$isGlobal)"

  companion object {
    @JvmStatic
    fun create(type: UndoableActionType, affectedDocuments: Array<DocumentReference>?, isGlobal: Boolean): UndoableActionMeta =
      UndoableActionMeta(type, affectedDocuments, isGlobal)
  }
}
