// Stand-in of the host platform, written from this project's callers.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  // The result, or null when not done in time
  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? =
    try { future.get(timeout.toLong(), timeUnit) } catch (e: java.util.concurrent.TimeoutException) { null }
}
