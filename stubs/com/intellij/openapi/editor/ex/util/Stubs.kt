// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.EditorEx

object EditorUtil {
  // Runs now if the editor has a visible area, otherwise once it gets a non-empty one.
  @JvmStatic
  fun runWhenViewportReady(editor: EditorEx, runnable: Runnable) {
    if (!editor.scrollingModel.visibleArea.isEmpty) return runnable.run()
    editor.scrollingModel.addVisibleAreaListener(object : VisibleAreaListener {
      override fun visibleAreaChanged(e: VisibleAreaEvent) {
        if (e.newRectangle.isEmpty) return
        editor.scrollingModel.removeVisibleAreaListener(this)
        if (!editor.isDisposed) runnable.run()
      }
    })
  }
}
