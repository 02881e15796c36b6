// The host's part, and no more: boots the host stand-in, registers what the host would, and joins
// the project's own synchronizers over one document and editor.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.actions.ActionModelProvider
import com.jetbrains.rd.actions.DefaultActionModelProvider
import com.jetbrains.rd.ide.document.DocumentUniqueIdSessionRegistry
import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdTextModificationKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Everything up to the invokeAndWait call runs on the main thread. Teardown then goes in order:
 * the lifetime ends first, then the editor is released, then the session is disposed and finally
 * the host.
 */
fun main() {
  // Owns the extension registration below, so disposing host at the end unregisters the provider.
  val host = Disposer.newDisposable()
  // DefaultActionModelProvider returns a model for every action, so once it is registered it
  // answers for any action id.
  ActionModelProvider.EP_NAME.point.registerExtension(DefaultActionModelProvider(), host)

  val project = ProjectManager.getInstance().openProject("example")
  val projectId = project.getOrCreateRdProjectId()
  // A frontend session whose client id value also becomes the client part of editorId.
  val session = ClientAppSessionImpl(ClientId("client"), ClientType.FRONTEND)
  session.openProjectSession(project)
  println("project ${projectId.value}, session ${session.getProjectSession(projectId)}")

  val lifetime = LifetimeDefinition()
  // The engine's callback only prints the changes of each patch it is handed.
  val engine = RdPatchEngine(session) { patch -> println("patch: ${patch.changes}") }
  // Both synchronizers take editorId.documentId, so document and editor changes name the same
  // document.
  val editorId = TextControlId(session.clientId.value, RdDocumentId("example.txt"))
  // The text is 14 characters, and offset 12 is the closing brace.
  val document = DocumentImpl("fun main() {}\n")
  val editor = EditorImpl(document, project)

  // invokeAndWait runs the block on the Swing event thread and blocks main until it ends.
  SwingUtilities.invokeAndWait {
    val documentSynchronizer = PatchEngineDocumentSynchronizer(lifetime, document, RdDocumentModel(emptyList()), editorId.documentId,
                                                               DocumentVersionHolder(), engine, false, false)
    // The editor synchronizer gets the same engine and the document synchronizer, so caret state
    // is tied to this document's versions.
    PatchEngineEditorSynchronizer.create(session, lifetime, editorId, TextControlModel(), editor, documentSynchronizer, engine)

    // Inserting at offset 12, just before the closing brace, gives "fun main() {println(1)}\n", 24
    // characters.
    document.insertString(12, "println(1)")
    // Offset 4 is just before "main".
    editor.caretModel.moveToOffset(4)

    // The !! fails if the session has no registry service. The id names this very document
    // instance in the change.
    val uniqueId = DocumentUniqueIdSessionRegistry.getInstance(session)!!.getUniqueId(document)
    // The cast requires the synchronizer's version to be an RdDocumentVersion.
    val version = documentSynchronizer.version as RdDocumentVersion
    // A pure insert of "// remote\n" at offset 0. oldDocumentLength is the current length, 24, and
    // the versions step from the current one to one above it.
    documentSynchronizer.receiveDocumentChange(RdDocumentChange(0, 0, "// remote\n", "", RdTextModificationKind.NotSpecified, document.textLength,
                                                                null, false, editorId.documentId, RdDocumentVersion(version.value + 1), version, uniqueId))
    // Shows the document text after both the local insert and the remote change have been
    // processed.
    println("text:\n${document.text}")
  }

  // Ending the lifetime before releasing the editor ends what the synchronizers registered under
  // it while the editor still exists.
  lifetime.terminate()
  editor.release()
  Disposer.dispose(session)
  Disposer.dispose(host)
  // Ends the JVM even while the Swing thread is still alive.
  exitProcess(0)
}
