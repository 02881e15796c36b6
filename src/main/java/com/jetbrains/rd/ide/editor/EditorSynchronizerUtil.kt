/*
 * Helpers shared by editor synchronizers. Carets carry protocol ids in their user data, so a caret
 * state read from the editor and one applied to it keep matching ids. The visible area becomes a
 * range of whole lines, and scrolling kinds map one to one onto platform scroll types.
 * createModelCaretState needs every caret tagged, which setId or applyStateTo provide.
 * getActualState takes the caret state out of either kind of caret change.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.CaretState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rd.ide.model.TextControlId
import java.awt.Point

/**
 * The id lives on the caret object, so a newly created caret has none until setId is called.
 */
private val CARET_ID_KEY = Key.create<RdCaretId>("rd.caret.id")

fun getId(caret: Caret): RdCaretId? = caret.getUserData(CARET_ID_KEY)

fun setId(caret: Caret, id: RdCaretId) = caret.putUserData(CARET_ID_KEY, id)

fun createLogCategory(textControlId: TextControlId): String = "${textControlId.clientId}:${textControlId.documentId.id}"

// Whole lines from the top to the bottom of the visible area
fun calculateVisibleRange(editor: Editor): RdTextRange {
  val area = editor.scrollingModel.visibleArea
  val document = editor.document
  // The floor of 0 keeps the coerceIn ranges valid even when the document reports no lines.
  val lastLine = maxOf(document.lineCount - 1, 0)
  val startLine = editor.xyToLogicalPosition(area.location).line.coerceIn(0, lastLine)
  // The bottom pixel row is y + height - 1, so a line that starts right below the area is not
  // counted. For example, y 0 and height 100 look up row 99. A height of 0 looks up the top row.
  val endLine = editor.xyToLogicalPosition(Point(area.x, area.y + maxOf(area.height - 1, 0))).line.coerceIn(0, lastLine)
  // The end is the end offset of the last visible line, without its line break.
  return RdTextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine))
}

fun toScrollType(kind: ScrollingKind): ScrollType = when (kind) {
  ScrollingKind.Center -> ScrollType.CENTER
  ScrollingKind.MakeVisible -> ScrollType.MAKE_VISIBLE
  ScrollingKind.Relative -> ScrollType.RELATIVE
  ScrollingKind.CenterUp -> ScrollType.CENTER_UP
  ScrollingKind.CenterDown -> ScrollType.CENTER_DOWN
}

// Every caret must carry an id, given when the synchronizer saw it first
fun createModelCaretState(caretModel: CaretModel, documentVersion: AbstractDocumentVersion): RdCaretState =
  RdCaretState(documentVersion, caretModel.allCarets.map {
    // The !! throws if any caret was never given an id.
    RdCaret(getId(it)!!, it.offset, it.selectionStart, it.selectionEnd)
  })

// Carets of the state are in offset order, as the caret model keeps its carets
fun applyStateTo(state: RdCaretState, editor: Editor) {
  val caretModel = editor.caretModel
  caretModel.setCaretsAndSelections(state.carets.map {
    CaretState(editor.offsetToLogicalPosition(it.offset),
               editor.offsetToLogicalPosition(it.selectionStart),
               editor.offsetToLogicalPosition(it.selectionEnd))
  })
  // zip pairs carets by position and stops at the shorter list, so ids are handed out in the order
  // of state.carets.
  caretModel.allCarets.zip(state.carets).forEach { (caret, rdCaret) -> setId(caret, rdCaret.id) }
}

fun RdCaretState.toDebugString(): String =
  "v=$documentVersion [" + carets.joinToString { "${it.id.value}:${it.offset}(${it.selectionStart}-${it.selectionEnd})" } + "]"

// The document version is left out: it is checked on its own
fun RdCaretState.computeHash(): Int = carets.hashCode()

/**
 * Any other kind of selection change fails with an error.
 */
fun RdSelectionChangeBase.getActualState(): RdCaretState = when (this) {
  is RdCaretStateChange -> newState
  is RdCaretStateSnapshotBase -> state
  else -> error("Unexpected change type: $this")
}
