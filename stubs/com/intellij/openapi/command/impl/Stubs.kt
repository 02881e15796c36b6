// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.fileEditor.FileEditor

data class CommandId(private val value: Long) {
  fun asLong(): Long = value

  companion object {
    @JvmStatic
    fun fromLong(value: Long): CommandId = CommandId(value)
  }
}

enum class UndoableActionType { START_MARK, FINISH_MARK, MENTION_ONLY, EDITOR_CHANGE, NON_UNDOABLE, GLOBAL, OTHER }

// Stands for an editor of the other side that is not known here.
object UnknownFileEditor : FileEditor

object UndoDocumentUtil {
  // The reference of the editor's file; null without an editor or file.
  @JvmStatic
  fun getDocRefs(editor: FileEditor?): Array<DocumentReference>? =
    editor?.file?.let { arrayOf(DocumentReferenceManager.getInstance().create(it)) }
}
