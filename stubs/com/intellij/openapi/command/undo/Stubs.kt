// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

interface DocumentReference {
  val file: VirtualFile?
  val document: Document?

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<DocumentReference> = emptyArray()
  }
}

// One reference per file; a document without a file gets its own.
class DocumentReferenceManager private constructor() {
  private val key = Key.create<DocumentReference>("DocumentReferenceManager.reference")

  @Synchronized
  fun create(file: VirtualFile): DocumentReference =
    file.getUserData(key) ?: FileReference(file).also { file.putUserData(key, it) }

  @Synchronized
  fun create(document: Document): DocumentReference =
    FileDocumentManager.getInstance().getFile(document)?.let { create(it) }
    ?: document.getUserData(key) ?: DocumentOnlyReference(document).also { document.putUserData(key, it) }

  private class FileReference(override val file: VirtualFile) : DocumentReference {
    override val document: Document? get() = FileDocumentManager.getInstance().getDocument(file)
    override fun toString(): String = "DocumentReference($file)"
  }

  private class DocumentOnlyReference(override val document: Document) : DocumentReference {
    override val file: VirtualFile? get() = null
    override fun toString(): String = "DocumentReference($document)"
  }

  companion object {
    private val instance = DocumentReferenceManager()

    /**
     * The manager here is a plain singleton, whereas the platform gets it as an application
     * service.
     */
    @JvmStatic
    fun getInstance(): DocumentReferenceManager = instance
  }
}
