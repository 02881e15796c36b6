package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

// One editor of one client on a document
data class TextControlId(val clientId: String, val documentId: RdDocumentId) : RdPatchItemId()

abstract class RdAbstractEditorVersion

/**
 * Counts caret states, not text changes; it starts at 0 with initialEditorVersion.
 */
data class RdEditorVersion(val value: Int) : RdAbstractEditorVersion()

/**
 * Pairs an editor version with its item for a patch's version lists.
 */
data class RdPatchEditorVersion(val version: RdEditorVersion, override val id: RdPatchItemId) : RdPatchItemVersion()

abstract class RdEditorChange : RdPatchItem() {
  abstract val editorId: TextControlId
}

// Editor changes that do not move the editor version
abstract class RdTransparentEditorChange : RdEditorChange(), RdTransparentItem

abstract class RdSelectionChangeBase : RdEditorChange()

abstract class RdCaretModelChange : RdSelectionChangeBase()

/**
 * getActualState reads newState; oldState is carried alongside it.
 */
data class RdCaretStateChange(val oldState: RdCaretState, val newState: RdCaretState, override val editorId: TextControlId) : RdCaretModelChange()

abstract class RdCaretStateSnapshotBase : RdCaretModelChange() {
  abstract val state: RdCaretState
}

// documentChangeWrapping: sent around a document change rather than for a caret move
data class RdCaretStateSnapshot(
  val documentChangeWrapping: Boolean,
  override val state: RdCaretState,
  override val editorId: TextControlId
) : RdCaretStateSnapshotBase()

/**
 * The caret offsets refer to the text at documentVersion; computeHash leaves that version out.
 */
data class RdCaretState(val documentVersion: AbstractDocumentVersion, val carets: List<RdCaret>)

// local: the id was made on this side
data class RdCaretId(val local: Boolean, val value: Long)

/**
 * selectionStart and selectionEnd are equal when nothing is selected.
 */
data class RdCaret(val id: RdCaretId, val offset: Int, val selectionStart: Int, val selectionEnd: Int)

data class RdTextRange(val startOffset: Int, val endOffset: Int)

// docOffset null: no offset to navigate to
data class RdOpenFileDescriptor(val docOffset: Int?)

enum class ScrollingKind { Center, MakeVisible, Relative, CenterUp, CenterDown }

// docOffset null: scroll to the caret
data class ScrollingInfo(val docOffset: Int?, val kind: ScrollingKind)

class TextControlModel : RdBindableBase() {
  val visibleChangedFromFrontend = Signal<Boolean>()
  val focusChangedFromFrontend = Signal<Boolean>()
  val selectedEditorChangedFromFrontend = Signal<Boolean>()
  val requestFocusFromBackend = Signal<RdOpenFileDescriptor>()
  val requestVisibleFromBackend = Signal<Unit>()
  /**
   * These defaults hold until set: a tab size and indent of 4, using spaces.
   */
  val tabSize = Property(4)
  val indentSize = Property(4)
  val useTab = Property(false)
  // 0: no margin of its own
  val rightMargin = Property(0)
  /**
   * Unlike the properties above, these hold no value until first set.
   */
  val visibleRange = OptProperty<RdTextRange>()
  val backendReadyForEvents = OptProperty<Boolean>()
}
