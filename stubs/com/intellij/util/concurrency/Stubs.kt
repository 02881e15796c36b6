// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) throw IllegalStateException("Access is allowed from the event dispatch thread only; current: ${Thread.currentThread()}")
  }
}
