/*
 * Mirrors one local editor's focus, visibility, selection, caret, viewport and editor settings to
 * and from a TextControlModel shared with the backend, and applies the backend's open, focus and
 * scrolling requests. init registers the editor listeners and model subscriptions and must run
 * before any set* method is used; subclasses supply sendCaretStateChange. Backend requests are
 * applied with dontSendChange set, so visibleAreaChanged ignores the viewport changes they cause
 * and isReceivingChange can report them. Outgoing boolean states go through EventSignalBucket
 * until backendReadyForEvents is true, viewport changes are merged through a queue, and scrolling
 * requests wait while the visible area is empty.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseUntil

import javax.swing.SwingUtilities

import org.jetbrains.annotations.TestOnly

abstract class EditorSynchronizerBase(
  val session: ClientAppSession,
  final override val textControlLifetime: Lifetime,
  final override val textControlId: TextControlId,
  override val editorModel: TextControlModel,
  final override val editor: Editor) : EditorSynchronizer {

  companion object {
    /**
     * Shared by every instance; each construction takes the next value, so each synchronizer logs
     * under its own category.
     */
    private var debugId = 0
  }

  protected val logger : Logger = Logger.getInstance("#${javaClass.canonicalName}#${debugId++}(${createLogCategory(textControlId)})")

  /**
   * Editor listeners and the viewport queue are registered against this disposable, so they are
   * removed when textControlLifetime terminates.
   */
  private val disposable: Disposable =
    textControlLifetime.createNestedDisposable("textControlLifetime")

  /**
   * Viewport updates are merged over 100 ms; with the timer restart set in init, a burst of scroll
   * events sends one update 100 ms after the last event.
   */
  private val visibleAreaChangesQueue: MergingUpdateQueue = MergingUpdateQueue("updateViewportQueue", 100, true, MergingUpdateQueue.ANY_COMPONENT, disposable, editor.component, true)

  /**
   * Scrolling requests kept in arrival order until the editor has a non-empty visible area.
   */
  private val deferredScrollingRequests = mutableListOf<ScrollingInfo>()
  /**
   * Keeps at most one invokeLater flush of deferredScrollingRequests pending at a time.
   */
  private var scheduledScrollingRequests = false

  /**
   * True while a backend-originated change is being applied, so resulting editor events are not
   * reported back as local changes.
   */
  protected var dontSendChange = false

  val project: Project? get() =
    editor.project

  override fun isReceivingChange() : Boolean {
    ThreadingAssertions.assertEventDispatchThread()
    return dontSendChange
  }

  protected val clientId = ClientId(textControlId.clientId)

  val scrollingReceived = Signal<ScrollingInfo>()

  /**
   * Assigned in init; calling setVisible, setFocused or setSelected earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var visibleSignalBucket: EventSignalBucket<Boolean>
  private lateinit var focusChangedSignalBucket: EventSignalBucket<Boolean>
  private lateinit var selectedSignalBucket: EventSignalBucket<Boolean>

  /**
   * The cast below throws ClassCastException for editors that are not EditorImpl.
   */
  protected open fun init() {
    visibleSignalBucket = EventSignalBucket(textControlLifetime, editorModel.visibleChangedFromFrontend, "visibleChangedFromFrontend")
    focusChangedSignalBucket = EventSignalBucket(textControlLifetime, editorModel.focusChangedFromFrontend, "focusChangedFromFrontend")
    selectedSignalBucket = EventSignalBucket(textControlLifetime, editorModel.selectedEditorChangedFromFrontend, "selectedEditorChangedFromFrontend")

    visibleAreaChangesQueue.setRestartTimerOnAdd(true)

    (editor as EditorImpl).addFocusListener(this, disposable)
    editor.document.addDocumentListener(this, disposable)
    editor.selectionModel.addSelectionListener(this, disposable)
    editor.caretModel.addCaretActionListener(this, disposable)
    editor.caretModel.addCaretListener(this, disposable)
    editor.scrollingModel.addVisibleAreaListener(this, disposable)
    editorModel.tabSize.advise(textControlLifetime) { applySettingsFromModel() }
    editorModel.indentSize.advise(textControlLifetime) { applySettingsFromModel() }
    editorModel.useTab.advise(textControlLifetime) { applySettingsFromModel() }
    // Zero is ignored, so a zero in the model keeps the editor's current right margin.
    editorModel.rightMargin.advise(textControlLifetime) {
      if (it != 0) {
        editor.settings.rightMargin = it
      }
    }
    editorModel.requestFocusFromBackend.advise(textControlLifetime) { receiveFocusRequestFromModel(it) }
    editorModel.requestVisibleFromBackend.advise(textControlLifetime) { receiveVisibleRequestFromModel() }
  }
  /**
   * Does not copy the model's values itself; it notifies a code style change and reinitializes the
   * editor settings so they are recomputed.
   */
  private fun applySettingsFromModel() {
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
    (editor as EditorEx).reinitSettings()
  }


  /**
   * Marks the editor unfocused and opens it without focus; the null offset becomes -1 in
   * openEditor, so no position is requested.
   */
  protected open fun receiveVisibleRequestFromModel() {
    logger.trace { "Got visible request from model. Marking editor as not focused" }
    UIUtil.markAsFocused(editor.contentComponent, false)
    openEditorDontSendChange(false, RdOpenFileDescriptor(null))
  }

  override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) {
    logger.trace { "Got focus request from model. Marking editor as 'hasFocus'" }
    UIUtil.markAsFocused(editor.contentComponent, true)
    openEditorDontSendChange(true, descriptor)
  }

  /**
   * require throws IllegalArgumentException if a backend change is already being applied; finally
   * clears the flag even if opening throws.
   */
  private fun openEditorDontSendChange(focus: Boolean, descriptor: RdOpenFileDescriptor) {
    require(!dontSendChange)
    try {
      dontSendChange = true
      openEditor(focus, descriptor)
    } finally {
      dontSendChange = false
    }
  }

  /**
   * A null docOffset is passed as -1; without a virtual file or project nothing is opened.
   */
  override fun openEditor(focus: Boolean, descriptor: RdOpenFileDescriptor) {
    val file = (editor as EditorImpl).virtualFile
    logger.trace { "Opening text editor for file $file and 'focusEditor=false'" }
    if (file == null) return
    val project = project ?: return
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, descriptor.docOffset ?: -1), focus)
    if (focus) {
      IdeFocusManager.getInstance(project).requestFocusInProject(editor.contentComponent, project)
    }
  }

  override fun focusGained(editor: Editor) {
    sendFocusToModel(editor, true)
  }
  override fun focusLost(editor: Editor) {
    sendFocusToModel(editor, false)
  }
  /**
   * Events for any other editor are dropped, so only this synchronizer's editor reports focus.
   */
  private fun sendFocusToModel(editor: Editor, isFocused: Boolean) {
    if (editor != this.editor) {
      return
    }
    setFocused(isFocused)
  }

  /**
   * Caret additions, removals, moves and selection changes all go to sendCaretStateChange,
   * differing only in the reason text.
   */
  override fun caretAdded(e: CaretEvent) {
    sendCaretStateChange("Caret was added")
  }

  override fun caretRemoved(e: CaretEvent) {
    sendCaretStateChange("Caret was removed")
  }

  override fun caretPositionChanged(e: CaretEvent) {
    sendCaretStateChange("Caret was changed")
  }

  override fun selectionChanged(e: SelectionEvent) {
    sendCaretStateChange("Selection was changed")
  }

  protected abstract fun sendCaretStateChange(reason: String)

  override fun visibleAreaChanged(e: VisibleAreaEvent) {
    // Viewport changes caused by backend scrolling or opening are not sent back.
    if (dontSendChange) return
    // A non-empty rectangle means deferred scrolling requests can now be applied.
    if (deferredScrollingRequests.isNotEmpty() && !e.newRectangle.isEmpty) {
      scheduleScrollingRequests()
    }
    // Same-named updates merge, so only the latest viewport is sent; isDisposed drops the update
    // once the editor is disposed.
    visibleAreaChangesQueue.queue(object : Update("SendViewport") {
      override fun run() {
        // Sets the explicit client id so the model change is made under this editor's client.
        ClientId.withExplicitClientId(clientId) {
          val visibleRange = calculateVisibleRange(editor)
          logger.trace { "Sending viewport (${visibleRange.startOffset}, ${visibleRange.endOffset})." }
          editorModel.visibleRange.set(visibleRange)
        }
      }

      override fun isDisposed(): Boolean = editor.isDisposed
    })
  }

  /**
   * The visible area is checked again when the runnable executes; if it is empty by then, the
   * requests stay queued until the next non-empty visibleAreaChanged.
   */
  private fun scheduleScrollingRequests() {
    if (!scheduledScrollingRequests) {
      scheduledScrollingRequests = true
      SwingUtilities.invokeLater {
        scheduledScrollingRequests = false
        if (!editor.isDisposed && !editor.scrollingModel.visibleArea.isEmpty) {
          deferredScrollingRequests.forEach { performScrollingRequest(it) }
          deferredScrollingRequests.clear()
        }
      }
    }
  }

  /**
   * Sends a value at once when the backend is ready, otherwise keeps only the latest one:
   * fire(true) then fire(false) before readiness delivers just false.
   */
  private inner class EventSignalBucket<T>(lifetime: Lifetime, private val signal: ISignal<T>, private val name: String = "EventSignalBucket") {
    private var beforeReadyState: T? = null

    init {
      // Subscribes only if the backend was not ready at construction; returning false keeps
      // listening, returning true unsubscribes.
      if (editorModel.backendReadyForEvents.valueOrNull != true) {
        editorModel.backendReadyForEvents.adviseUntil(lifetime) {
          ThreadingAssertions.assertEventDispatchThread()
          if (!it) return@adviseUntil false
          // When nothing was stored, readiness stops the subscription without sending anything.
          val stateToSend = beforeReadyState ?: return@adviseUntil true
          logger.trace { "backendReadyForEvents setted to true, sending $name = $beforeReadyState" }
          // fire asserts client id consistency, so the stored value is sent under this editor's
          // client id.
          ClientId.withExplicitClientId(clientId) {
            fire(stateToSend)
          }
          return@adviseUntil true
        }
      }
    }

    @RequiresEdt
    fun fire(state: T) {
      if (editorModel.backendReadyForEvents.valueOrNull == true) {
        // Callers must already run under clientId when the backend is ready.
        assertClientIdConsistency(clientId, "Must be called under: $clientId.")
        logger.trace { "Sending $name=$state" }
        signal.fire(state)
      } else {
        logger.trace { "Backend is not ready to events, saving value for $name = $state" }
        beforeReadyState = state
      }
    }
  }

  override fun setVisible(value: Boolean) {
    visibleSignalBucket.fire(value)
  }

  override fun setFocused(value: Boolean) {
    focusChangedSignalBucket.fire(value)
  }

  override fun setSelected(value: Boolean) {
    selectedSignalBucket.fire(value)
  }

  override fun receiveScrollingRequest(request: ScrollingInfo) {
    // Listeners see each request when it arrives, even when applying it is deferred.
    scrollingReceived.fire(request)

    // Requests are deferred while the editor has no visible area or earlier requests are still pending
    if (!editor.scrollingModel.visibleArea.isEmpty && deferredScrollingRequests.isEmpty()) {
      performScrollingRequest(request)
    } else {
      deferredScrollingRequests.add(request)
    }
  }

  /**
   * require throws if called while another backend change is applied; the flag stops the resulting
   * visibleAreaChanged from echoing the scroll.
   */
  protected fun performScrollingRequest(request: ScrollingInfo) {
    require(!dontSendChange)
    try {
      dontSendChange = true
      logger.trace { "Applying backend scrolling to ($request)" }
      // A null offset scrolls to the caret; otherwise the offset is converted to a logical
      // position first.
      val offset = request.docOffset
      val scrollType = toScrollType(request.kind)
      if (offset != null) {
        val logicalPos = editor.offsetToLogicalPosition(offset)
        editor.scrollingModel.scrollTo(logicalPos, scrollType)
      }
      else {
        editor.scrollingModel.scrollToCaret(scrollType)
      }
    }
    finally { dontSendChange = false }
  }

  @TestOnly
  fun flushVisibleAreaChangesQueue() {
    visibleAreaChangesQueue.flush()
  }
}
