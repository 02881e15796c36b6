/*
 * Keeps an editor's carets and selections in sync with a remote peer through a patch engine, in
 * both directions. Local caret and document events flow into sendCaretState, which builds a fresh
 * model state, compares it with oldState and hands a snapshot or a diff to sendChange. sendChange
 * stamps the change with editor and document versions inside an accumulating engine session.
 * Incoming changes go through receiveSelection, which sets dontSendChange while applying them so
 * the caret events they cause are not sent back. oldState, postponedState and versionHolder are
 * shared by both directions, and document edits and all-carets actions are bracketed by sequential
 * lifetimes.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.ide.requests.updatingChange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.string.printToString
import java.util.concurrent.atomic.AtomicLong

/**
 * Caret synchronizer for a patch-engine-backed editor; instances are built only through create so
 * that init and listener notification always run.
 */
open class PatchEngineEditorSynchronizer protected constructor(
  textControlLifetime: Lifetime,
  session: ClientAppSession,
  editor: Editor,
  editorId: TextControlId,
  editorModel: TextControlModel,
  documentSynchronizer: DocumentSynchronizer,
  private val engine: PatchEngine,
) : EditorSynchronizerBase(session, textControlLifetime, editorId, editorModel, editor), DocumentListener {

  companion object {
    /**
     * Calls init before any EditorSynchronizerListener extension sees the instance, so listeners
     * never observe an uninitialized synchronizer.
     */
    fun create(session: ClientAppSession,
               textControlLifetime: Lifetime,
               editorId: TextControlId,
               editorModel: TextControlModel,
               editor: Editor,
               documentSynchronizer: DocumentSynchronizer,
               engine: RdPatchEngine
    ): PatchEngineEditorSynchronizer {
      val synchronizer = PatchEngineEditorSynchronizer(textControlLifetime, session, editor, editorId, editorModel, documentSynchronizer, engine)
      synchronizer.init()
      EditorSynchronizerListener.EP_NAME.extensionList.forEach { it.editorSynchronizerCreated(synchronizer) }
      return synchronizer
    }
  }

  /**
   * Construction fails with a ClassCastException unless a PatchEngineDocumentSynchronizer is
   * passed.
   */
  val documentSynchronizer: PatchEngineDocumentSynchronizer = documentSynchronizer as PatchEngineDocumentSynchronizer

  /**
   * A getter rather than a stored value, so every read sees the document version current at that
   * moment.
   */
  private val documentVersion get() = this.documentSynchronizer.version

  /**
   * Starts at initialEditorVersion by reference; scrollToCaretIfInitial relies on that identity to
   * detect that no version bump has happened yet.
   */
  private val versionHolder = EditorVersionHolder(initialEditorVersion)
  /**
   * incrementAndGet makes the first id 1, and ids only grow for the life of this synchronizer.
   */
  private val idNumberCounter = AtomicLong()

  /**
   * Last caret state sent to or received from the peer; it is the baseline for diffs and for
   * skipping unchanged states.
   */
  private var oldState: RdCaretState

  /**
   * State captured when an all-carets action starts; it is cleared once sent, which tells the
   * action's end that a snapshot is due.
   */
  private var postponedState: RdCaretState? = null

  private val allCaretsActionLifetimes: SequentialLifetimes = SequentialLifetimes(textControlLifetime)
  private fun isInsideAllCaretsAction() = !allCaretsActionLifetimes.isTerminated

  private val documentChangesLifetimes: SequentialLifetimes = SequentialLifetimes(textControlLifetime)

  init {
    val caretModel = editor.caretModel
    // Ids are assigned before oldState is built, so the first state already carries them.
    caretModel.allCarets.forEach { setId(it, createNextId()) }
    oldState = createModelCaretState()
    logger.trace { "Initial caret state=${oldState.toDebugString()}" }
  }

  private fun createNextId() = RdCaretId(true, idNumberCounter.incrementAndGet())

  override fun caretAdded(e: CaretEvent) {
    val caret = e.caret
    // A caret that already has an id keeps it, so its identity stays stable across re-adds.
    if (getId(caret) == null) setId(caret, createNextId())
    super.caretAdded(e)
  }

  override fun beforeAllCaretsAction() {
    // Only dispatch-thread actions are bracketed; calls from other threads leave postponedState
    // untouched.
    if (!getApplication().isDispatchThread) return
    allCaretsActionLifetimes.next().bracketIfAliveEx(
      {
        postponedState = createModelCaretState()
      },
      {
        // A null here means the pre-action state was sent during the action, so a forced snapshot
        // of the final state follows. Otherwise nothing is sent for the whole action.
        if (postponedState == null) {
          sendCaretStateSnapshot(true)
        }
        postponedState = null
      }
    )
  }

  override fun afterAllCaretsAction() {
    if (!getApplication().isDispatchThread) return
    // Ends the bracket opened in beforeAllCaretsAction, which runs its closing block.
    allCaretsActionLifetimes.terminateCurrent()
  }

  override fun beforeDocumentChange(event: DocumentEvent) {
    beforeDocumentChangeOrBulkEvent(true)
  }

  // Used to send the state after document event
  override fun documentChanged(event: DocumentEvent) {
    afterDocumentChangeOrBulkFinished(true)
  }

  // A snapshot is sent when bulk starts and another one when it finishes
  override fun bulkUpdateStarting(document: Document) {
    beforeDocumentChangeOrBulkEvent(false)
  }

  override fun bulkUpdateFinished(document: Document) {
    afterDocumentChangeOrBulkFinished(false)
  }

  private fun beforeDocumentChangeOrBulkEvent(docChange: Boolean) {
    // Edits applied from the peer are not wrapped, because their caret effects come with the
    // remote change.
    if (documentSynchronizer.isReceivingChange()) return
    // During bulk mode individual edits are skipped; bulkUpdateStarting and bulkUpdateFinished
    // bracket the whole batch instead.
    if (docChange && editor.document.isInBulkUpdate) return
    // Opens an accumulating session now; when the lifetime ends, a wrapping snapshot of the
    // post-edit carets is sent inside that session before it closes.
    documentChangesLifetimes.next().bracketIfAliveEx({
      engine.openAccumulatingSession(true, "PatchEngineEditorSynchronizer::documentChange")
    }) {
      it.use {
        sendCaretState(SendingMode.DOCUMENT_WRAP_SNAPSHOT, true)
      }
    }
    // Forced snapshot of the pre-edit carets, sent even if they equal oldState.
    sendCaretState(SendingMode.DOCUMENT_WRAP_SNAPSHOT, true)
  }

  private fun afterDocumentChangeOrBulkFinished(docChange: Boolean) {
    // Mirrors the bulk-mode skip in beforeDocumentChangeOrBulkEvent, so only the bracket that was
    // actually opened gets closed.
    if (docChange && editor.document.isInBulkUpdate) return
    documentChangesLifetimes.terminateCurrent()
  }

  /**
   * Returns null in bulk mode, where reading caret positions can throw.
   */
  protected fun createModelCaretStateIfNotInBulkMode(): RdCaretState? {
    if (editor.document.isInBulkUpdate) return null
    return createModelCaretState()
  }

  protected open fun createModelCaretState(): RdCaretState {
    if (editor.document.isInBulkUpdate) logger.error("This operation can lead to an exception in bulk mode")
    val caretModel = editor.caretModel
    return createModelCaretState(caretModel, documentSynchronizer.version)
  }

  override fun sendCaretStateChange(reason: String) {
    // Non-forced, so a state equal to oldState produces no message.
    sendCaretState(SendingMode.CHANGE, false)
  }

  fun sendInitialCaretState() {
    // Sends the constructor-time oldState as a non-wrapping snapshot and bumps the editor version.
    val snapshot = RdCaretStateSnapshot(false, oldState, textControlId)
    val (oldVersion, newVersion) = versionHolder.incrementVersion(oldState)
    sendChange(snapshot, oldVersion, newVersion, documentVersion)
  }

  fun sendCaretStateSnapshot(force: Boolean = false) {
    sendCaretState(SendingMode.SNAPSHOT, force)
  }

  private fun sendCaretState(mode: SendingMode, force: Boolean) {
    if (dontSendChange) {
      return
    }

    // Inside an all-carets action only the postponed state is sent
    if (isInsideAllCaretsAction()) {
      postponedState?.let { st ->
        if (!documentSynchronizer.isReceivingChange()) {
          sendCaretState(st, mode)
          postponedState = null
        }
      }
      return
    }

    // Reaching here in bulk mode is logged as an error and nothing is sent.
    val newState = createModelCaretStateIfNotInBulkMode() ?: run {
      logger.error("Must not be called in bulk mode")
      return
    }

    // While a remote change is applied, only the baseline moves, so the next local diff starts
    // from the post-remote state.
    if (documentSynchronizer.isReceivingChange()) {
      val oldOldState = oldState
      oldState = newState
      logger.trace { "sendCaretState(isReceivingChange=true): oldState ${oldOldState.toDebugString()} updated to ${oldState.toDebugString()}" }
      return
    }

    if (newState == oldState && !force) return

    sendCaretState(newState, mode)
  }

  private fun sendCaretState(newState: RdCaretState, mode: SendingMode) {
    val change: RdSelectionChangeBase = when (mode) {
      SendingMode.CHANGE -> {
        // A diff is built only when both states refer to the same document version; otherwise a
        // wrapping snapshot is sent.
        if (oldState.documentVersion != newState.documentVersion) {
          RdCaretStateSnapshot(true, newState, textControlId)
        }
        else {
          RdCaretStateChange(oldState, newState, textControlId)
        }
      }
      SendingMode.SNAPSHOT -> RdCaretStateSnapshot(false, newState, textControlId)
      SendingMode.DOCUMENT_WRAP_SNAPSHOT -> RdCaretStateSnapshot(true, newState, textControlId)
    }

    val oldOldState = oldState
    // The baseline moves before sending, so a repeated call with the same state is dropped by the
    // equality check.
    oldState = newState
    logger.trace { "sendCaretState: oldState ${oldOldState.toDebugString()} updated to ${oldState.toDebugString()}" }

    val (oldVersion, newVersion) = versionHolder.incrementVersion(newState)
    sendChange(change, oldVersion, newVersion, documentVersion)
  }

  override fun receiveSelection(change: RdCaretModelChange) {
    when (change) {
      is RdCaretStateChange -> receiveCaretStateChange(change)
      is RdCaretStateSnapshotBase -> receiveCaretStateSnapshot(change)
      else -> error("Unexpected change type: ${change::class.simpleName}")
    }
    EditorSynchronizerListener.EP_NAME.extensionList.forEach { it.editorSynchronizerChanged(change, this) }
  }

  private fun receiveCaretStateChange(change: RdCaretStateChange) {
    // Receiving is not re-entrant; a nested receive throws here instead of clearing the flag too
    // early.
    require(!dontSendChange)
    dontSendChange = true
    try {
      // A mismatching expected old state is only traced; the new state is applied anyway.
      if (oldState != change.oldState) {
        logger.trace { "expected old state: ${change.oldState.toDebugString()}, actual: ${oldState.toDebugString()}" }
      }
      receiveCaretState(change.newState)
    }
    finally {
      dontSendChange = false
    }
  }

  private fun receiveCaretStateSnapshot(snapshot: RdCaretStateSnapshotBase) {
    require(!dontSendChange)
    dontSendChange = true
    try {
      receiveCaretState(snapshot.state)
    }
    finally {
      dontSendChange = false
    }
  }

  private fun receiveCaretState(newState: RdCaretState) {
    applyStateTo(newState, editor)
    // Must run before incrementVersion, because the scroll check needs the version still to be
    // initialEditorVersion.
    scrollToCaretIfInitial()
    versionHolder.incrementVersion(newState)

    if (documentSynchronizer.version != newState.documentVersion) {
      // Assert document version, since we can potentially get out of sync
      logger.error("Received newState based on document version: ${newState.documentVersion.printToString()}, but actual document version is ${documentSynchronizer.version.printToString()}. " +
                   "NewState: ${newState.printToString()}")
    }

    // Re-read from the editor instead of storing newState, so the baseline matches what the editor
    // actually holds.
    oldState = createModelCaretState()
    logger.trace { "receiveCaretState: oldState updated to ${oldState.toDebugString()}" }

    // Hash comparison detects states the editor could not reproduce exactly; a mismatch is logged
    // and not corrected.
    val appliedStateHash = oldState.computeHash()
    val receivedHash = newState.computeHash()
    if (appliedStateHash != receivedHash) {
      logger.error("current state hash: $appliedStateHash, doesn't match to received state hash: $receivedHash. " +
                   "current: ${oldState.printToString()}, received: ${newState.printToString()}")
    }
  }

  override fun getVersion(): RdEditorVersion = versionHolder.version

  override fun resetVersion(v: RdAbstractEditorVersion) = versionHolder.reset(v as RdEditorVersion)

  private fun sendChange(change: RdEditorChange, oldVersion: RdEditorVersion, newVersion: RdEditorVersion, documentVersion: RdDocumentVersion) {
    // Listeners are notified before the change is pushed to the engine.
    EditorSynchronizerListener.EP_NAME.extensionList.forEach { it.editorSynchronizerChanged(change, this) }
    // Pushes run under the client id of the change's editor, so the engine attributes them to that
    // client.
    ClientId.withExplicitClientId(ClientId(change.editorId.clientId)) {
      engine.openAccumulatingSession(true, "PatchEngineEditorSynchronizer.sendChange").use {
        val scope = it.session.changeScope

        val oldRdVersion = RdPatchEditorVersion(oldVersion, change.editorId)
        val newRdVersion = RdPatchEditorVersion(newVersion, change.editorId)

        // Expected old editor version, an optional updated version, then the expected document
        // version, and the change last.
        scope.pushExpected(oldRdVersion)
        // The updated editor version is pushed only when updatingChange reports that this change
        // advances the version.
        if (change.updatingChange(oldVersion, newVersion)) scope.pushUpdated(newRdVersion)

        val documentVersion = RdPatchDocumentVersion(documentVersion, documentSynchronizer.getUniqueIdOrBlank(), change.editorId.documentId)
        scope.pushExpected(documentVersion)

        scope.pushChange(change)
      }
    }
  }

  // Scrolls to the caret once the viewport is ready, only while the editor still has its initial version
  private fun scrollToCaretIfInitial() {
    // Reference comparison, so a version equal in value but created by reset or increment does not
    // match.
    if (versionHolder.version === initialEditorVersion) {
      EditorUtil.runWhenViewportReady(editor as EditorEx) {
        val scrollingModel = editor.scrollingModel
        scrollingModel.disableAnimation()
        try {
          scrollingModel.scrollToCaret(ScrollType.RELATIVE)
        }
        finally {
          scrollingModel.enableAnimation()
        }
      }
    }
  }

  // With redo the updated change is also sent
  fun softUpdate(item: RdSelectionChangeBase, redo: Boolean) {
    // Without redo, a document-version mismatch in the incoming item is only logged.
    if (!redo) {
      val state = item.getActualState()
      if (documentSynchronizer.version != state.documentVersion) {
        logger.error("Received newState based on document version: ${state.documentVersion.printToString()}, but actual document version is ${documentSynchronizer.version.printToString()}. " +
                     "NewState: ${state.printToString()}")
      }
    }

    // Rebases the item onto the current document version and keeps its wrapping flag and editor
    // id.
    val updatedChange: RdSelectionChangeBase = when (item) {
      is RdCaretStateSnapshot -> RdCaretStateSnapshot(
        item.documentChangeWrapping,
        item.state.copy(documentVersion = documentVersion),
        item.editorId
      )
      is RdCaretStateChange -> RdCaretStateChange(
        item.oldState.copy(documentVersion = documentVersion),
        item.newState.copy(documentVersion = documentVersion),
        item.editorId
      )
      else -> error("Unexpected change type: $item")
    }

    val newState = updatedChange.getActualState()
    // The editor version and baseline advance even when nothing is sent.
    val (oldVersion, newVersion) = versionHolder.incrementVersion(newState)
    oldState = newState

    if (redo) sendChange(updatedChange, oldVersion, newVersion, documentVersion)
  }

  private enum class SendingMode { SNAPSHOT, DOCUMENT_WRAP_SNAPSHOT, CHANGE }
}
