/*
 * Keeps a per-session list of document change listeners and passes each RdDocumentChange to every
 * registered listener in registration order. The instance is a service of a client session,
 * reached directly or through a patch engine. Dispatch, registration and removal each assert the
 * event dispatch thread, so the plain list is only touched from that thread.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine

@Deprecated("Use DocumentSynchronizerListener extension point instead")
class DocumentSynchronizerListenersOld {
  companion object {
    fun getInstance(session: ClientAppSession): DocumentSynchronizerListenersOld {
      return session.service()
    }

    /**
     * Kotlin's as-cast throws ClassCastException for any PatchEngine that is not an RdPatchEngine.
     */
    fun getInstance(engine: PatchEngine): DocumentSynchronizerListenersOld {
      val rdEngine = engine as RdPatchEngine
      return getInstance(rdEngine.clientSession)
    }
  }

  private val listeners: MutableList<DocumentSynchronizerListenerOld> = mutableListOf()

  fun change(change: RdDocumentChange) {
    ThreadingAssertions.assertEventDispatchThread()
    // The snapshot copy lets a listener add or remove listeners during its callback without
    // disturbing this loop; those edits apply from the next change.
    for (listener in listeners.toList()) {
      try {
        listener.change(change)
      } catch (e: Exception) {
        Logger.getInstance(DocumentSynchronizerListenerOld::class.java).error(e)
      }
    }
  }

  fun addListener(listener: DocumentSynchronizerListenerOld) {
    ThreadingAssertions.assertEventDispatchThread()
    // No duplicate check: adding a listener twice makes it receive each change twice.
    listeners += listener
  }

  fun removeListener(listener: DocumentSynchronizerListenerOld) {
    ThreadingAssertions.assertEventDispatchThread()
    // Removes only the first matching occurrence.
    listeners -= listener
  }
}
