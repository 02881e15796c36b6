// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

// Each file gets one document, made empty on first request; the two know each other through user data.
class FileDocumentManager private constructor() {
  private val documentKey = Key.create<Document>("FileDocumentManager.document")
  private val fileKey = Key.create<VirtualFile>("FileDocumentManager.file")

  /**
   * Always gives a document, empty on first request, for any file; the platform's manager fills it
   * with the file's text and can give null.
   */
  @Synchronized
  fun getDocument(file: VirtualFile): Document? =
    file.getUserData(documentKey) ?: DocumentImpl("").also {
      it.putUserData(fileKey, file)
      file.putUserData(documentKey, it)
    }

  fun getFile(document: Document): VirtualFile? = document.getUserData(fileKey)

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}

interface FileEditor {
  val file: VirtualFile? get() = null
}

data class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)

// Opening only records the request.
class FileEditorManager private constructor(val project: Project) {
  val openRequests = ArrayList<Pair<OpenFileDescriptor, Boolean>>()

  /**
   * Never opens anything and always gives null, where the platform opens the file and returns its
   * text editor.
   */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    openRequests += descriptor to focusEditor
    return null
  }

  companion object {
    private val KEY = Key.create<FileEditorManager>("FileEditorManager")

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager =
      project.getUserData(KEY) ?: FileEditorManager(project).also { project.putUserData(KEY, it) }
  }
}
