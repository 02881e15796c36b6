// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretActionListener
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent

interface Document : UserDataHolder {
  val text: String
  val textLength: Int
  val charsSequence: CharSequence
  val isWritable: Boolean
  val isInBulkUpdate: Boolean
  val modificationStamp: Long
  val lineCount: Int

  fun getText(range: TextRange): String
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun setReadOnly(isReadOnly: Boolean)
  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: DocumentListener)
}

data class LogicalPosition(val line: Int, val column: Int)

enum class ScrollType { CENTER, CENTER_UP, CENTER_DOWN, MAKE_VISIBLE, RELATIVE }

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val virtualFile: VirtualFile?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val scrollingModel: ScrollingModel
  val settings: EditorSettings
  val component: JComponent
  val contentComponent: JComponent
  val isDisposed: Boolean
  val isViewer: Boolean
  val lineHeight: Int

  fun offsetToLogicalPosition(offset: Int): LogicalPosition
  fun logicalPositionToOffset(pos: LogicalPosition): Int
  fun logicalPositionToXY(pos: LogicalPosition): Point
  fun xyToLogicalPosition(p: Point): LogicalPosition
}

interface Caret : UserDataHolder {
  val editor: Editor
  val caretModel: CaretModel
  val isValid: Boolean
  val offset: Int
  val logicalPosition: LogicalPosition
  val selectionStart: Int
  val selectionEnd: Int

  fun hasSelection(): Boolean
  fun moveToOffset(offset: Int)
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
}

data class CaretState(val caretPosition: LogicalPosition?, val selectionStart: LogicalPosition?, val selectionEnd: LogicalPosition?)

// allCarets are ordered by offset.
interface CaretModel {
  val allCarets: List<Caret>
  val primaryCaret: Caret
  val caretCount: Int

  fun moveToOffset(offset: Int)
  fun addCaret(pos: LogicalPosition, makePrimary: Boolean = true): Caret?
  fun removeCaret(caret: Caret): Boolean
  fun setCaretsAndSelections(caretStates: List<CaretState>)
  fun runForEachCaret(action: (Caret) -> Unit)
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
  fun addCaretActionListener(listener: CaretActionListener, parentDisposable: Disposable)
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int

  fun hasSelection(): Boolean
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable)
}

interface ScrollingModel {
  // Settable so that the viewport of the headless editor can be given.
  var visibleArea: Rectangle
  val isAnimationEnabled: Boolean

  fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
  fun scrollToCaret(scrollType: ScrollType)
  fun disableAnimation()
  fun enableAnimation()
  fun addVisibleAreaListener(listener: VisibleAreaListener)
  fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable)
  fun removeVisibleAreaListener(listener: VisibleAreaListener)
}

interface EditorSettings {
  var rightMargin: Int
  var tabSize: Int
  var isUseTabCharacter: Boolean
}
