// Stand-in of the host platform, written from this project's callers.
package com.intellij.concurrency

import com.intellij.openapi.application.AccessToken
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// A coroutine context per thread (holds e.g. the ClientId)
object ThreadContext {
  private val context: ThreadLocal<CoroutineContext> = ThreadLocal.withInitial { EmptyCoroutineContext }

  @JvmStatic
  fun currentThreadContext(): CoroutineContext = context.get()

  // Without replace, the thread must have no context yet; closing the token restores the previous one
  @JvmStatic
  fun installThreadContext(coroutineContext: CoroutineContext, replace: Boolean = false): AccessToken {
    val previous = context.get()
    check(replace || previous == EmptyCoroutineContext) { "Thread context was already set: $previous" }
    context.set(coroutineContext)
    return object : AccessToken() {
      override fun finish() = context.set(previous)
    }
  }
}
