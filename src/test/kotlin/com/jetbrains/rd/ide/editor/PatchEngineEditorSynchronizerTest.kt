package com.jetbrains.rd.ide.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Rectangle
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PatchEngineEditorSynchronizerTest {
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSessionImpl(ClientId("client"), ClientType.LOCAL)
  private val patches = mutableListOf<RdPatch>()
  private val engine = RdPatchEngine(session) { patches += it }
  private val editorId = TextControlId("client", RdDocumentId("doc"))
  private val document = DocumentImpl((0 until 100).joinToString("\n") { "line $it" })
  private val editor = EditorImpl(document, null)
  private val model = TextControlModel()
  /**
   * Assigned in onEdt, so it can be used only inside it.
   */
  private lateinit var synchronizer: PatchEngineEditorSynchronizer

  private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait {
    val documentSynchronizer = PatchEngineDocumentSynchronizer(lifetime, document, RdDocumentModel(emptyList()), editorId.documentId,
                                                               DocumentVersionHolder(), engine, false, false)
    // Wraps the document synchronizer just made and uses the same engine, so caret and text
    // changes go into one patch stream.
    synchronizer = PatchEngineEditorSynchronizer.create(session, lifetime, editorId, model, editor, documentSynchronizer, engine)
    block()
  }

  /**
   * Caret states carry the document version they were made against.
   */
  private val docVersion get() = synchronizer.documentSynchronizer.version

  private fun offsets() = editor.caretModel.allCarets.map { Triple(it.offset, it.selectionStart, it.selectionEnd) }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    editor.release()
    Disposer.dispose(session)
  }

  @Test
  fun `moving a caret sends one patch with the state change`() = onEdt {
    // The primary caret must already have a protocol id.
    val id = getId(editor.caretModel.primaryCaret)!!
    editor.caretModel.moveToOffset(3)

    val patch = patches.single()
    // The caret goes from 0 to 3 with an empty selection, so all three of its positions are equal.
    val oldState = RdCaretState(docVersion, listOf(RdCaret(id, 0, 0, 0)))
    val newState = RdCaretState(docVersion, listOf(RdCaret(id, 3, 3, 3)))
    assertEquals(listOf(RdCaretStateChange(oldState, newState, editorId)), patch.changes)
    // Only the first expected version is checked; the editor's version goes from 0 to 1.
    assertEquals(RdPatchEditorVersion(RdEditorVersion(0), editorId), patch.expectedItemVersions.first())
    assertEquals(listOf(RdPatchEditorVersion(RdEditorVersion(1), editorId)), patch.updatedItemVersions)
  }

  @Test
  fun `a received caret state moves the carets, sends nothing and is the base of the next change`() = onEdt {
    // Two carets with ids 7 and 8; the second selects 5..9 and has its offset at the end of the
    // selection.
    val received = RdCaretState(docVersion, listOf(RdCaret(RdCaretId(false, 7), 2, 2, 2), RdCaret(RdCaretId(false, 8), 9, 5, 9)))
    synchronizer.receiveSelection(RdCaretStateSnapshot(false, received, editorId))

    assertEquals(listOf(Triple(2, 2, 2), Triple(9, 5, 9)), offsets())
    assertEquals(listOf(RdCaretId(false, 7), RdCaretId(false, 8)), editor.caretModel.allCarets.map { getId(it) })
    assertTrue(patches.isEmpty())
    // Applying a received state still raises the editor version to 1.
    assertEquals(RdEditorVersion(1), synchronizer.getVersion())

    editor.caretModel.allCarets.first().moveToOffset(1)
    // The next local move uses the received state as its old state.
    assertEquals(received, (patches.single().changes.single() as RdCaretStateChange).oldState)
  }

  @Test
  fun `an all-carets action that moves carets ends with a snapshot of the final state`() = onEdt {
    // Clears whatever adding the caret sent, so only the patches of the all-carets run are
    // checked.
    editor.caretModel.addCaret(LogicalPosition(1, 0))
    patches.clear()

    // Each caret moves by 2: 0 to 2 and 7 to 9. Between the two moves, the carets would stand at 2
    // and 7.
    editor.caretModel.runForEachCaret { it.moveToOffset(it.offset + 2) }

    assertEquals(listOf(Triple(2, 2, 2), Triple(9, 9, 9)), offsets())
    val sent = patches.map { (it.changes.single() as RdSelectionChangeBase).getActualState().carets.map { c -> c.offset } }
    // That half-moved state must not appear in any patch.
    assertTrue(listOf(2, 7) !in sent, "intermediate state sent: $sent")
    // The last patch is a snapshot, not a change, and it has both carets moved.
    val last = patches.last().changes.single() as RdCaretStateSnapshot
    assertEquals(listOf(2, 9), last.state.carets.map { it.offset })
  }

  @Test
  fun `a registered listener is told of the creation and of sent and received changes`() {
    val created = mutableListOf<EditorSynchronizer>()
    val changes = mutableListOf<RdEditorChange>()
    // Registered with the session as disposable, and before onEdt creates the synchronizer, so the
    // creation is heard.
    EditorSynchronizerListener.EP_NAME.point.registerExtension(object : EditorSynchronizerListener {
      override fun editorSynchronizerCreated(synchronizer: EditorSynchronizer) { created += synchronizer }
      override fun editorSynchronizerChanged(editorChange: RdEditorChange, synchronizer: EditorSynchronizer) { changes += editorChange }
    }, session)
    onEdt {
      editor.caretModel.moveToOffset(3)
      val received = RdCaretStateSnapshot(false, RdCaretState(docVersion, listOf(RdCaret(RdCaretId(false, 7), 5, 5, 5))), editorId)
      synchronizer.receiveSelection(received)

      assertEquals(listOf<EditorSynchronizer>(synchronizer), created)
      // Listeners hear both directions: first the caret change that was sent, then the snapshot
      // that was received.
      assertEquals(listOf(patches.single().changes.single(), received), changes)
    }
  }

  @Test
  fun `a focus change before the backend is ready is fired once it is`() = onEdt {
    val fired = mutableListOf<Boolean>()
    // Records each focus value the model publishes toward the backend.
    model.focusChangedFromFrontend.advise(lifetime) { fired += it }

    synchronizer.focusGained(editor)
    model.backendReadyForEvents.set(false)
    // With the backend not ready, the focus gain is held and nothing is fired.
    assertTrue(fired.isEmpty())

    model.backendReadyForEvents.set(true)
    // Once the backend is ready, the held true is delivered exactly once.
    assertEquals(listOf(true), fired)
  }

  @Test
  fun `a scrolling request waits for a non-empty visible area`() {
    onEdt {
      editor.caretModel.moveToOffset(document.getLineStartOffset(50))
      // Centers on the caret line; while the visible area is empty, the request cannot be applied
      // yet.
      synchronizer.receiveScrollingRequest(ScrollingInfo(null, ScrollingKind.Center))
      assertEquals(Rectangle(), editor.scrollingModel.visibleArea)

      // 800x160 makes room for ten 16-pixel lines, but the scroll has not happened yet within this
      // EDT call.
      editor.scrollingModel.visibleArea = Rectangle(0, 0, 800, 160)
      assertEquals(0, editor.scrollingModel.visibleArea.y)
    }
    // The held request runs in a later EDT event, so the check waits for another invokeAndWait.
    SwingUtilities.invokeAndWait {
      // line 50 centered: 10 lines of 16 px, so the area starts 4.5 lines above it
      assertEquals(50 * 16 - 72, editor.scrollingModel.visibleArea.y)
      // Pushes the pending visible-area changes into the model now instead of later.
      synchronizer.flushVisibleAreaChangesQueue()
      assertEquals(RdTextRange(document.getLineStartOffset(45), document.getLineEndOffset(55)), model.visibleRange.valueOrNull)
    }
  }
}
