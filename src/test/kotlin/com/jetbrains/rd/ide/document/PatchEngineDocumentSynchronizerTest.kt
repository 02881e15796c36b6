/*
 * Tests how a document synchronizer turns local edits into patches and applies changes it
 * receives. Each test body runs on the Swing thread through onEdt, which first adds a listener
 * that collects every change the synchronizer reports; the engine's sink records each patch sent.
 * The document starts as "hello" at version 0, and each edit raises the version by one. A patch
 * lists the document's version before an edit as expected and the version after it as updated.
 * Further tests cover nested sessions, received changes, redo through the log and range shifting.
 */
package com.jetbrains.rd.ide.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdTextModificationKind
import com.jetbrains.rd.ide.requests.ChangeAccSessionListener
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PatchEngineDocumentSynchronizerTest {
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSessionImpl(ClientId("client"), ClientType.LOCAL)
  private val patches = mutableListOf<RdPatch>()
  /**
   * The lambda receives each finished patch, so patches holds them in the order they were sent.
   */
  private val engine = RdPatchEngine(session) { patches += it }
  private val documentId = RdDocumentId("doc")
  private val document = DocumentImpl("hello")
  private val synchronizer = PatchEngineDocumentSynchronizer(lifetime, document, RdDocumentModel(emptyList()), documentId,
                                                             DocumentVersionHolder(), engine, false, false)
  /**
   * The id the session's registry gives this document; every change and patch version below must
   * carry it.
   */
  private val uniqueId = DocumentUniqueIdSessionRegistry.getInstance(session)!!.getUniqueId(document)
  private val heard = mutableListOf<RdDocumentChange>()

  private fun v(value: Int) = RdDocumentVersion(value)
  /**
   * The patch-level version of this document at a given number, in the form the engine lists as
   * expected or updated.
   */
  private fun patchVersion(value: Int) = RdPatchDocumentVersion(v(value), uniqueId, documentId)

  /**
   * The listener is added inside the EDT call and before the block runs, so changes are heard from
   * the start of each test.
   */
  private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait {
    DocumentSynchronizerListenersOld.getInstance(session).addListener(object : DocumentSynchronizerListenerOld {
      override fun change(change: RdDocumentChange) { heard += change }
    })
    block()
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    Disposer.dispose(session)
  }

  @Test
  fun `typing sends one patch with the change and its versions`() = onEdt {
    document.insertString(5, "!")

    val patch = patches.single()
    val change = patch.changes.single() as RdDocumentChange
    // Inserting "!" at the end of "hello" gives offset 5 and old length 5, and removes nothing.
    assertEquals(listOf(5, 5, 0), listOf(change.offset, change.oldDocumentLength, change.oldText.length))
    assertEquals("!", change.newText)
    assertEquals(v(0) to v(1), change.oldVersion to change.newVersion)
    assertEquals(uniqueId, change.uniqueId)
    assertEquals(listOf(patchVersion(0)), patch.expectedItemVersions)
    assertEquals(listOf(patchVersion(1)), patch.updatedItemVersions)
    // The synchronizer's own version has moved to the version it sent.
    assertEquals(v(1), synchronizer.version)
    assertEquals(listOf(change), heard)
  }

  @Test
  fun `a nested session sends once`() = onEdt {
    val scopeEvents = mutableListOf<String>()
    // Connected with the session as parent disposable, so disposing the session in tearDown ends
    // the subscription.
    application.messageBus.connect(session).subscribe(ChangeAccSessionListener.TOPIC, object : ChangeAccSessionListener {
      override fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope) { scopeEvents += "prologue" }
      override fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope) { scopeEvents += "epilogue ${patches.size}" }
    })
    // The token is opened to flush when it ends, so nothing is sent inside the block and one patch
    // is sent when it closes.
    engine.openAccumulatingSession(true, "outer").use {
      document.insertString(0, "a")
      document.insertString(1, "b")
      assertTrue(patches.isEmpty())
    }

    // "epilogue 0" shows that the epilogue runs before the patch reaches the sink.
    assertEquals(listOf("prologue", "epilogue 0"), scopeEvents)
    val patch = patches.single()
    assertEquals(listOf("a", "b"), patch.changes.map { (it as RdDocumentChange).newText })
    // Each change adds its own pair in order: 0 to 1, then 1 to 2.
    assertEquals(listOf(patchVersion(0), patchVersion(1)), patch.expectedItemVersions)
    assertEquals(listOf(patchVersion(1), patchVersion(2)), patch.updatedItemVersions)
  }

  @Test
  fun `a received change is applied and not echoed, a wrong old length is refused`() = onEdt {
    // Inserts "oh, " at offset 0 of the 5-character text, which takes the document to version 1.
    val received = RdDocumentChange(0, 0, "oh, ", "", RdTextModificationKind.NotSpecified, 5, null, false, documentId, v(1), v(0), uniqueId)
    synchronizer.receiveDocumentChange(received)

    assertEquals("oh, hello", document.text)
    assertEquals(v(1), synchronizer.version)
    // A received change reaches the listeners too, but no patch is sent back.
    assertEquals(listOf(received), heard)
    assertTrue(patches.isEmpty())

    // The change gives 5 as the old length, but the text is now 9 characters, so it is refused
    // with IllegalStateException.
    val stale = RdDocumentChange(0, 0, "x", "", RdTextModificationKind.NotSpecified, 5, null, false, documentId, v(2), v(1), uniqueId)
    assertThrows(IllegalStateException::class.java) { synchronizer.receiveDocumentChange(stale) }
    assertEquals("oh, hello", document.text)
    assertEquals(v(1), synchronizer.version)
    // After the refusal, the text and the version are unchanged and the receiving flag is cleared.
    assertFalse(synchronizer.isReceivingChange())
    assertTrue(patches.isEmpty())
  }

  @Test
  fun `a redo through updateDocumentLog resends with new versions`() = onEdt {
    document.insertString(5, "!")
    // removeFirst empties patches, so the redo patch can be taken with single.
    val typed = patches.removeFirst().changes.single() as RdDocumentChange

    // Logging the same change again as a redo resends its text and offset under the next versions,
    // 1 to 2.
    synchronizer.updateDocumentLog(typed, redo = true)

    val patch = patches.single()
    val resent = patch.changes.single() as RdDocumentChange
    assertEquals(typed.newText to typed.offset, resent.newText to resent.offset)
    assertEquals(v(1) to v(2), resent.oldVersion to resent.newVersion)
    assertEquals(listOf(patchVersion(1)), patch.expectedItemVersions)
    assertEquals(listOf(patchVersion(2)), patch.updatedItemVersions)
    assertEquals(v(2), synchronizer.version)
  }

  @Test
  fun `ranges follow the logged changes until the history ends`() = onEdt {
    // The shifter follows edits made after this point, keyed by the versions they produce.
    val shifter = synchronizer.createRangeShifter()
    // The range 1..4 covers "ell" in "hello".
    val ell = TextRange(1, 4)
    document.insertString(0, "XY")
    document.insertString(4, "-")
    document.replaceString(7, 8, "OO")

    // "XYhe-llOO": the insertion inside grows the range, the replacement after it stays out
    assertEquals(TextRange(3, 7), shifter.shiftRange(ell, v(0)))

    // Marking version 2 as known means version 0 can no longer be followed, while version 2 still
    // can.
    synchronizer.updateLastKnownVersion(v(2))
    assertNull(shifter.shiftRange(ell, v(0)))
    // From version 2, only the replacement at 7..8 applies: it swaps one character for two inside
    // 2..8, so the range grows to 2..9.
    assertEquals(TextRange(2, 9), shifter.shiftRange(TextRange(2, 8), v(2)))

    // Sending the whole text starts a new history, so even version 3 can no longer be followed.
    synchronizer.sendInitialTextChange()
    assertNull(shifter.shiftRange(ell, v(3)))
  }
}
