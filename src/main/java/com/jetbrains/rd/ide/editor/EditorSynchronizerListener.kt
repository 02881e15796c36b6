/*
 * Declares callbacks for when an EditorSynchronizer is created and when it applies an
 * RdEditorChange; implementations are found through the extension point named by EP_NAME.
 */
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdEditorChange

interface EditorSynchronizerListener {
  fun editorSynchronizerCreated(synchronizer: EditorSynchronizer)
  fun editorSynchronizerChanged(editorChange: RdEditorChange, synchronizer: EditorSynchronizer)

  companion object {
    val EP_NAME: ExtensionPointName<EditorSynchronizerListener> =
      ExtensionPointName.create("com.intellij.rd.editor.synchronizer.listener")
  }
}
