package com.jetbrains.rd.ide.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretActionListener
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Keeps one editor in sync with its TextControlModel: editor events go to the model, requests and
 * caret changes from the model are applied to the editor.
 */
interface EditorSynchronizer : DocumentListener, CaretListener, CaretActionListener, SelectionListener, VisibleAreaListener, FocusChangeListener {
  /**
   * The synchronizer is itself the editor's listener through the interfaces it extends.
   */
  val textControlLifetime: Lifetime
  val textControlId: TextControlId
  val editorModel: TextControlModel
  val editor: Editor

  // True while a change from the model is being applied to the editor
  fun isReceivingChange(): Boolean

  fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor)
  fun openEditor(focus: Boolean, descriptor: RdOpenFileDescriptor)
  fun receiveScrollingRequest(request: ScrollingInfo)
  /**
   * Either a caret move or a snapshot; getActualState reads the state from both.
   */
  fun receiveSelection(change: RdCaretModelChange)

  fun setVisible(value: Boolean)
  fun setFocused(value: Boolean)
  fun setSelected(value: Boolean)

  /**
   * This is the editor's own version, apart from the document version that caret states carry.
   */
  fun getVersion(): RdAbstractEditorVersion
  fun resetVersion(v: RdAbstractEditorVersion)
}
