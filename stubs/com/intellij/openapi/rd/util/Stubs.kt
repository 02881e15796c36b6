// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

private val lifetimes = WeakHashMap<Disposable, Lifetime>()

// Ends when the disposable (application, project, client session...) is disposed
val Disposable.lifetime: Lifetime
  get() = synchronized(lifetimes) {
    lifetimes.getOrPut(this) { LifetimeDefinition().also { def -> Disposer.register(this) { def.terminate() } } }
  }

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.toPromise(): Promise<T> {
  val promise = AsyncPromise<T>()
  invokeOnCompletion { e -> if (e == null) promise.setResult(getCompleted()) else promise.setError(e) }
  return promise
}
