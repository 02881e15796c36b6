// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.TextRange
import java.awt.Rectangle
import java.util.EventListener
import java.util.EventObject

abstract class DocumentEvent(document: Document) : EventObject(document) {
  open val document: Document get() = source as Document
  abstract val offset: Int
  abstract val moveOffset: Int
  abstract val oldFragment: CharSequence
  abstract val newFragment: CharSequence
  abstract val oldTimeStamp: Long
  abstract val isWholeTextReplaced: Boolean
  open val oldLength: Int get() = oldFragment.length
  open val newLength: Int get() = newFragment.length
}

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
  fun bulkUpdateStarting(document: Document) {}
  fun bulkUpdateFinished(document: Document) {}
}

class CaretEvent(val caret: Caret, val oldPosition: LogicalPosition, val newPosition: LogicalPosition) : EventObject(caret.editor) {
  val editor: Editor get() = caret.editor
}

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
  fun caretAdded(event: CaretEvent) {}
  fun caretRemoved(event: CaretEvent) {}
}

interface CaretActionListener : EventListener {
  fun beforeAllCaretsAction() {}
  fun afterAllCaretsAction() {}
}

class SelectionEvent(val editor: Editor, val oldRange: TextRange, val newRange: TextRange) : EventObject(editor)

interface SelectionListener : EventListener {
  fun selectionChanged(e: SelectionEvent) {}
}

class VisibleAreaEvent(val editor: Editor, val oldRectangle: Rectangle?, val newRectangle: Rectangle) : EventObject(editor)

fun interface VisibleAreaListener : EventListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}
