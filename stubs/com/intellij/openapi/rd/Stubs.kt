// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

// A disposable that is disposed when the lifetime ends (at once if it has ended)
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = object : Disposable {
    override fun dispose() {}
    override fun toString(): String = debugName
  }
  onTermination { Disposer.dispose(disposable) }
  return disposable
}
