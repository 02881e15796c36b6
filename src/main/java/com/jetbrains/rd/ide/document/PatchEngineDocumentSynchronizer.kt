/*
 * Keeps an editor Document and its remote counterpart in step through a patch engine, with a
 * shared DocumentVersionHolder numbering each edit. Local edits reach documentChanged and become
 * versioned RdDocumentChange objects. These go to the change listeners and the DocumentLog, and
 * sendDocumentChange pushes each one as an expected-version, updated-version and change triple.
 * Incoming changes go through receiveDocumentChange, which raises backendUpdateInProgressMarker so
 * the listener callback ignores the edit it causes, applies the change in a write action and then
 * moves the version to the sender's. Resets carry the whole text and roll the log back, and
 * updateDocumentLog replays logged changes for undo and redo.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.TextRange
import com.intellij.util.LocalTimeCounter
import com.intellij.util.PlatformUtils
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.model.RdTextModificationKind
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * sendDocumentText decides whether each outgoing RdDocumentChange also carries the full document
 * text, which receiveDocumentChange compares after applying. forceWrite lets incoming changes be
 * applied to a read-only document by lifting the read-only flag for the length of the edit.
 */
class PatchEngineDocumentSynchronizer(
  override val documentLifetime: Lifetime,
  override val document: Document,
  override val modelDocument: RdDocumentModel,
  override val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolder,
  private val engine: PatchEngine,
  private val sendDocumentText: Boolean,
  private val forceWrite: Boolean
) : PrioritizedDocumentListener, DocumentSynchronizer {
  companion object {
    /**
     * Counter shared by all instances; each new synchronizer takes the next value so that its
     * logger category is distinct.
     */
    private var debugId = 0
  }

  private val logger: Logger

  // do not change from outside
  private var backendUpdateInProgressMarker = false
  /**
   * History of changes keyed by version; the range shifter reads it and resetVersion truncates it.
   */
  private val documentLog: DocumentLog = DocumentLog(true)

  @Suppress("LeakingThis")
  fun getUniqueId(): String? {
    // Returns null when the engine is not an RdPatchEngine or the session has no registry.
    val clientSession = (engine as? RdPatchEngine)?.clientSession ?: return null
    return DocumentUniqueIdSessionRegistry.getInstance(clientSession)?.getUniqueId(document)
  }

  @Suppress("MemberVisibilityCanBePrivate")
  fun getUniqueIdOrBlank(): String {
    val uniqueId = getUniqueId()
    // A missing id is logged as an error rather than thrown, so creating and sending changes goes
    // on with a blank id.
    if (uniqueId == null) {
      logger.error("Document (documentId=$documentId uniqueId is null")
      return ""
    }
    return uniqueId
  }

  /**
   * The marker is set only inside receiveDocumentChange, so this is true while an incoming change
   * is being applied without forceRecordPatch. It must be called on the EDT.
   */
  override fun isReceivingChange(): Boolean {
    ThreadingAssertions.assertEventDispatchThread()
    return backendUpdateInProgressMarker
  }

  override fun getPriority(): Int = 39

  init {
    // Every 10 seconds, on the EDT, hands the log's current last known version back to
    // updateLastKnownVersion; the loop runs until the lifetime's coroutine scope is cancelled.
    documentLifetime.coroutineScope.launch(Dispatchers.EDT) {
      while (true) {
        delay(10.toDuration(DurationUnit.SECONDS))
        documentLog.updateLastKnownVersion(getLastKnownVersion())
      }
    }
    logger = Logger.getInstance("#com.jetbrains.rd.ide.document.Document#${debugId++}(${createLogCategory(documentId)})")
    // The nested disposable removes this listener when documentLifetime ends.
    document.addDocumentListener(this, documentLifetime.createNestedDisposable())
  }

  override fun beforeDocumentChange(event: DocumentEvent) {}

  override fun documentChanged(event: DocumentEvent) {
    // Edits made by receiveDocumentChange are not echoed back; applyChange sets their version
    // afterwards.
    if (isReceivingChange()) return

    // Creating the change also advances versionHolder, so from here on versionHolder.version must
    // equal change.newVersion; the error logs around the send check exactly that.
    val change = createRdDocumentChange(event)

    if(change.newVersion != versionHolder.version) {
      logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
    }
    // Listeners and the log are updated before the send, so both already hold the new version when
    // the patch is pushed.
    DocumentSynchronizerListenersOld
      .getInstance(engine)
      .change(change)

    documentLog.addOrUpdate(change.newVersion, change)

    if (backendUpdateInProgressMarker) {
      if (logger.isTraceEnabled) {
        logger.trace("Skip processing document change from client side. Change event = ${event.printSafeData()}, Version: ${versionHolder.version}")
      }
      return
    }

    if (logger.isTraceEnabled) {
      logger.trace("Document was changed from client side. Change event = ${event.printSafeData()}, Version: ${versionHolder.version}, Document length: ${document.textLength}")
    }

    // The change's own old version becomes the expected version of the patch.
    sendDocumentChange(change, change.oldVersion)

    if(change.newVersion != versionHolder.version) {
      logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
    }
  }

  /**
   * Same path as documentChanged for a change that is already built. While the marker is raised it
   * only notifies listeners and records the change, without sending it.
   */
  private fun onDocumentChange(change: RdDocumentChange, diagnosticData: () -> String) {
    if(change.newVersion != versionHolder.version) {
      logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
    }
    if (backendUpdateInProgressMarker) {
      DocumentSynchronizerListenersOld
        .getInstance(engine)
        .change(change)

      documentLog.addOrUpdate(change.newVersion, change)

      if (logger.isTraceEnabled) {
        logger.trace("Skip processing document change from client side. Change event = ${diagnosticData()}, Version: ${versionHolder.version}")
      }
      return
    }

    DocumentSynchronizerListenersOld
      .getInstance(engine)
      .change(change)

    documentLog.addOrUpdate(change.newVersion, change)

    if (logger.isTraceEnabled) {
      logger.trace("Document was changed from client side. Change event = ${diagnosticData()}, Version: ${versionHolder.version}, Document length: ${document.textLength}")
    }

    sendDocumentChange(change, change.oldVersion)

    if(change.newVersion != versionHolder.version) {
      logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
    }
  }

  private fun createRdDocumentChange(event: DocumentEvent): RdDocumentChange {
    // The side is known only for pure insertions reported by DocumentImpl. If the original
    // replaced range started before the reported offset, the insertion is RightSide; if it ended
    // after that offset, it is LeftSide. Example: initialStartOffset 5 and offset 6 give
    // RightSide; initialStartOffset 6, initialOldLength 1 and offset 6 give 6 + 1 > 6, so
    // LeftSide. applyDocumentChange uses the side to rebuild the wider replacement.
    val modificationSide = when {
      !(event.oldFragment.isEmpty() && event is DocumentEventImpl) -> RdTextModificationKind.NotSpecified
      event.initialStartOffset < event.offset -> RdTextModificationKind.RightSide
      event.initialStartOffset + event.initialOldLength > event.offset -> RdTextModificationKind.LeftSide
      else -> RdTextModificationKind.NotSpecified
    }

    val offset = event.offset
    val moveOffset = event.moveOffset
    val newText = event.newFragment.toString()
    val oldText = event.oldFragment.toString()
    val documentLength = event.document.textLength
    // The event reports the length after the edit, so the length before it is recovered from the
    // two fragment lengths: 10 characters now, with 1 removed and 3 inserted, gives 10 + 1 - 3 =
    // 8. receiveDocumentChange checks this value against the receiving document.
    val oldDocumentLength = documentLength + event.oldLength - event.newLength

    // Advances the shared version holder and returns the old and new versions that the change
    // carries.
    val versions = versionHolder.incrementVersion(offset, moveOffset, oldText, newText, oldDocumentLength)

    return RdDocumentChange(
      offsetParam = offset,
      moveOffsetParam = moveOffset,
      newTextParam = newText,
      oldTextParam = oldText,
      modificationKindParam = modificationSide,
      oldDocumentLengthParam = oldDocumentLength,
      textParam = if (!sendDocumentText) null else event.document.text,
      isWholeTextReplacedParam = event.isWholeTextReplaced,
      documentIdParam = documentId,
      newVersionParam = versions.new,
      oldVersionParam = versions.old,
      uniqueIdParam = getUniqueIdOrBlank()
    )
  }

  fun sendInitialTextChange() {
    val newText = document.text

    // The reset carries the whole current text and takes the next version from the holder.
    val versions = versionHolder.incrementVersion(newText)
    val change = RdResetDocumentChange(newText, documentId, versions.new, versions.old, getUniqueIdOrBlank())
    // Recorded before sending, at the version the holder now reports.
    documentLog.addOrUpdate(versionHolder.version, change)
    if (logger.isTraceEnabled) {
      logger.trace("[file] sendInitialTextChange: send RdResetDocumentChange by engine. documentId=${documentId.toDebugString()}, newVersion=${versionHolder.version}")
    }

    sendDocumentChange(change, versions.old)
  }

  /**
   * Replays a logged change for undo (redo false) or redo (redo true). A reset moves the version
   * back to its new version and, on redo, is sent again and appended. A text change advances the
   * holder and is rebuilt with the versions the holder just issued. It is sent only on redo and
   * appended to the log in both cases.
   */
  fun updateDocumentLog(change: RdDocumentChangeBase, redo: Boolean) {
    if (change is RdResetDocumentChange) {
      // Captured before resetVersion so the patch can name the version being replaced as its
      // expected version.
      val oldVersion = version
      resetVersion(change.newVersion)
      if (redo) {
        sendDocumentChange(change, oldVersion)
        documentLog.add(version, change)
      }
    }
    else if (change is RdDocumentChange) {
      val versions = versionHolder.incrementVersion(change.offset, change.moveOffset, change.oldText, change.newText, change.oldDocumentLength)

      // Without redo, the freshly issued versions should match the logged ones; on redo they may
      // differ, which is why the change is rebuilt below.
      if (!redo && (change.oldVersion != versions.old || change.newVersion != versions.new)) {
        logger.error("Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. change: ${change.printToString()}")
      }

      val newChange = RdDocumentChange(
        offsetParam = change.offset,
        moveOffsetParam = change.moveOffset,
        newTextParam = change.newText,
        oldTextParam = change.oldText,
        modificationKindParam = change.modificationKind,
        oldDocumentLengthParam = change.oldDocumentLength,
        textParam = change.text,
        isWholeTextReplacedParam = change.isWholeTextReplaced,
        documentIdParam = change.documentId,
        newVersionParam = versions.new,
        oldVersionParam = versions.old,
        uniqueIdParam = change.uniqueId
      )

      if (redo) {
        sendDocumentChange(newChange, versions.old)
      }

      if (versionHolder.version != newChange.newVersion) {
        logger.error("versionHolder.version: ${versionHolder.version} != ${newChange.newVersion}")
      }

      documentLog.add(version, newChange)
    }
    else error("Unexpected change: $change")
  }

  @Suppress("unused")
  fun receiveDocumentChange(change: RdDocumentChangeBase, forceRecordPatch: Boolean = false) {
    try {
      // With forceRecordPatch the marker stays false, so documentChanged treats the applied edit
      // as a local one and records and sends it.
      backendUpdateInProgressMarker = !forceRecordPatch

      // Positional changes apply only to a document of the expected length. A mismatch throws, and
      // the finally block still lowers the marker.
      if (change is RdDocumentChange && document.textLength != change.oldDocumentLength) {
        error("expected document length: ${change.oldDocumentLength}, but actual length: ${document.textLength}")
      }

      if (logger.isTraceEnabled) {
        logger.trace("Applying client document change: ${change.printToString()}, document length: ${document.textLength}")
      }

      application.runWriteAction {
        // Outside a running command the edit is applied undo-transparently, so it does not form an
        // undo step of its own; inside a command it joins that command.
        if (CommandProcessor.getInstance().isCommandInProgress) {
          applyChangeCheckForce(change)
        } else {
          CommandProcessor.getInstance().runUndoTransparentAction { applyChangeCheckForce(change) }
        }

        if (change is RdDocumentChange) {
          // Possible only when the sender attached the full text. With forceRecordPatch a mismatch
          // is expected if the text moved on during a rebase, so it is only a warning.
          if (change.text != null && document.text != change.text) {
            if (forceRecordPatch) {
              logger.warn("Not matched document text on version: ${versionHolder.version.value}. Probably text was already changed during rebase.")
            } else {
              logger.error("Not matched document text on version: ${versionHolder.version.value}")
            }
          }
        }
      }
    }
    finally {
      // Lowered on every exit path, including the length error above, so later local edits are
      // sent again.
      backendUpdateInProgressMarker = false
    }
  }

  private fun applyChangeCheckForce(change: RdDocumentChangeBase) {
    // The read-only state is restored in the finally block even if applying throws.
    if(!forceWrite || document.isWritable) {
      applyChange(change)
    } else {
      document.setReadOnly(false)
      try {
        applyChange(change)
      } finally {
        document.setReadOnly(true)
      }
    }
  }

  private fun applyChange(change: RdDocumentChangeBase) {
    when (change) {
      is RdResetDocumentChange -> applyResetDocumentChange(change)
      is RdDocumentChange -> {
        // An incoming change must start from the current local version; a mismatch is logged, but
        // the change is still applied.
        if(change.oldVersion != versionHolder.version) {
          logger.error("Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. change: ${change.printToString()}")
        }

        applyDocumentChange(change)
        // Runs after the edit, so the holder moves to the sender's new version when
        // documentChanged has not already done so.
        ensureDocumentVersion(change)
      }
      else -> logger.error(IllegalStateException("Unknown document change type: $change"))
    }
  }

  private fun applyResetDocumentChange(change: RdResetDocumentChange) {
    // Lengths are compared first, which skips a full text comparison when they differ.
    val isTextTheSame = document.textLength == change.text.length && document.text == change.text
    // When receiving identical text, only the version and the log are brought up to the change.
    if (isReceivingChange() && isTextTheSame) {
      versionHolder.resetVersion(change.newVersion)
      documentLog.addOrUpdate(versionHolder.version, change)
    }
    else {
      if (!isTextTheSame) {
        // The file is looked up only for the first reset on a JetBrains client, and its
        // FORBID_TEXT_GET user data is cleared after the text is set.
        val file =
          if (version == initialDocVersion && PlatformUtils.isJetBrainsClient())
            FileDocumentManager.getInstance().getFile(document)
          else
            null

        document.setText(change.text)

        if (file != null) file.putUserData(IProtocolVirtualFile.FORBID_TEXT_GET, null)
      }

      resetVersion(change.newVersion)
      // Not receiving here means forceRecordPatch was requested, so the reset is forwarded;
      // otherwise it is only logged.
      if (!isReceivingChange()) sendDocumentChange(change, change.oldVersion)
      else                      documentLog.addOrUpdate(versionHolder.version, change)
    }
  }

  private fun applyDocumentChange(change: RdDocumentChange) {
    val offset = change.offset
    val oldText = change.oldText
    val newText = change.newText

    // Rebuilds the full text from the prefix before offset, the new text and the suffix after the
    // old text. Example: "hello" with offset 1, oldText "ell" and newText "ipp" gives "h" + "ipp"
    // + "o".
    if (change.isWholeTextReplaced == true) {
      val initialNewText = document.getText(TextRange(0, offset)) + newText + document.getText(TextRange(offset + oldText.length, document.textLength))
      document.setText(initialNewText)
      return
    }

    // Reproduces a LeftSide insertion by replacing the one character at offset with the new text
    // followed by that same character; min stops at the document end. Example: "abcdef" with
    // offset 4 and newText "x" replaces "e" with "xe".
    if (oldText.isEmpty() && change.modificationKind == RdTextModificationKind.LeftSide) {
      val initialEnd = min(document.textLength, offset + 1)
      val initialNewText = newText + document.getText(TextRange(offset, initialEnd))
      document.replaceString(offset, initialEnd, initialNewText)
      return
    }

    // The RightSide mirror replaces the character before offset with itself plus the new text; max
    // keeps the start at 0. Example: "abcdef" with offset 4 and newText "x" replaces "d" with
    // "dx".
    if (oldText.isEmpty() && change.modificationKind == RdTextModificationKind.RightSide) {
      val initialStart = max(0, offset - 1)
      val initialNewText = document.getText(TextRange(initialStart, offset)) + newText
      document.replaceString(initialStart, offset, initialNewText)
      return
    }

    // DocumentImpl takes the change's moveOffset along with the replacement
    if (document is DocumentImpl) {
      document.replaceString(offset, offset + oldText.length, change.moveOffset, newText, LocalTimeCounter.currentTime(), false)
    } else {
      document.replaceString(offset, offset + oldText.length, newText)
    }
  }

  private fun ensureDocumentVersion(change: RdDocumentChange) {
    // The holder is already at the target version, for example because documentChanged issued it
    // during a forceRecordPatch receive.
    if (change.newVersion == versionHolder.version) return

    // This also truncates the log to the version.
    resetVersion(change.newVersion)

    // A forward move is recorded and, when not receiving, sent like a local edit; any other move
    // only notifies listeners.
    if (change.newVersion.value > change.oldVersion.value)
    {
      if(change.newVersion != versionHolder.version) {
        logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
      }
      DocumentSynchronizerListenersOld
        .getInstance(engine)
        .change(change)

      documentLog.addOrUpdate(change.newVersion, change)

      // Under a normal receive the change is only recorded and never sent back.
      if (backendUpdateInProgressMarker) {
        if (logger.isTraceEnabled) {
          logger.trace("Skip processing document change from client side. Change event = ${change.printSafeData()}, Version: ${versionHolder.version}")
        }
        return
      }

      if (logger.isTraceEnabled) {
        logger.trace("Document was changed from client side. Change event = ${change.printSafeData()}, Version: ${versionHolder.version}, Document length: ${document.textLength}")
      }

      sendDocumentChange(change, change.oldVersion)

      if (change.newVersion != versionHolder.version) {
        logger.error("change versions: ${change.newVersion} is not synchronized with versionsHolder:${versionHolder.version}")
      }
    }
    else
    {
      DocumentSynchronizerListenersOld
        .getInstance(engine)
        .change(change)
    }
  }

  @Suppress("unused")
  fun updateLastKnownVersion(version: RdDocumentVersion) {
    documentLog.updateLastKnownVersion(version)
  }

  @Suppress("unused")
  fun getLastKnownVersion(): RdDocumentVersion = documentLog.lastKnownVersion

  @Suppress("unused")
  suspend fun waitForInitialDocumentChange() {
    // Suspends until the log completes its deferred non-initial version.
    documentLog.deferredNonInitialVersion.await()
  }

  override val version: RdDocumentVersion
    get() = versionHolder.version

  override fun resetVersion(v: AbstractDocumentVersion) {
    // Only RdDocumentVersion is accepted; any other AbstractDocumentVersion fails the cast.
    versionHolder.resetVersion(v as RdDocumentVersion)
    documentLog.rollbackHistoryToVersion(v)
  }

  /**
   * Each shifter reads the same log that resetVersion truncates.
   */
  override fun createRangeShifter(): IDocumentRangeShifter = DocumentLogRangeShifter(documentLog)

  private fun sendDocumentChange(change: RdDocumentChangeBase, prevVersion: RdDocumentVersion) {
    // use closes the session, and the session flushes when it ends.
    engine.openAccumulatingSession(flushAfterEnd = true, description = "PatchEngineDocumentSynchronizerKt.sendDocumentChange").use { token ->
      (token as RdPatchEngine.ChangeAccumulatingSessionToken).session.changeScope.run {
        // A reset takes its expected version from the caller's previous version, while a text
        // change names its own old version.
        val (oldV, newV) = when (change) {
          is RdResetDocumentChange -> prevVersion to change.newVersion
          is RdDocumentChange ->      change.oldVersion to change.newVersion
          else -> error("Unexpected change: $change")
        }

        // No patch is pushed when the versions match, so a change that did not move the version is
        // not sent.
        if (oldV != newV) {
          // The expected version is pushed first, then the updated version, then the change
          // itself.
          pushExpected(RdPatchDocumentVersion(oldV, getUniqueIdOrBlank(), change.documentId))

          pushUpdated(RdPatchDocumentVersion(newV, getUniqueIdOrBlank(), change.documentId))

          pushChange(change)
        }
      }
    }
  }
}
