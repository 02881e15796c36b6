package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import java.util.UUID
import java.util.WeakHashMap

/**
 * Gives each document instance its own id within a client session, so that a document reopened
 * under the same document id is told apart from the old one.
 */
class DocumentUniqueIdSessionRegistry {
  companion object {
    /**
     * Null when the session has no such service registered.
     */
    fun getInstance(session: ClientAppSession): DocumentUniqueIdSessionRegistry? = session.getService(DocumentUniqueIdSessionRegistry::class.java)
  }

  /**
   * Weak keys: an entry goes when its document is collected, and another instance gets a fresh
   * random id.
   */
  private val ids = WeakHashMap<Document, String>()

  fun getUniqueId(document: Document): String = ids.getOrPut(document) { UUID.randomUUID().toString() }
}
