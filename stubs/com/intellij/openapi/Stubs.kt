// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi

// Disposed through com.intellij.openapi.util.Disposer.dispose, which disposes registered children first
fun interface Disposable {
  fun dispose()
}
