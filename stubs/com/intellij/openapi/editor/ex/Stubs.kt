// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentListener

interface PrioritizedDocumentListener : DocumentListener {
  // Lower values are called first, all before the plain listeners.
  fun getPriority(): Int
}

interface FocusChangeListener {
  fun focusGained(editor: Editor) {}
  fun focusLost(editor: Editor) {}
}

interface EditorEx : Editor {
  fun reinitSettings()
  fun addFocusListener(listener: FocusChangeListener, parentDisposable: Disposable)
}
