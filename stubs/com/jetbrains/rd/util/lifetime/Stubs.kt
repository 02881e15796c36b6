// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  // Cancelled when the lifetime ends
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  // Runs at once when already terminated
  fun onTermination(action: () -> Unit) {
    if (!tryAdd(action)) action()
  }

  private fun tryAdd(action: () -> Unit): Boolean = synchronized(actions) { if (isAlive) actions.add(action) else false }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { attach(it) }

  // Ends nested with this; forgets it once it ended by itself
  internal fun attach(nested: LifetimeDefinition) {
    val end = { nested.terminate() }
    if (!tryAdd(end)) nested.terminate()
    else nested.onTermination { synchronized(actions) { actions.remove(end) } }
  }

  /**
   * Unlike the rd library, termination here does not wait for a running action, so the lifetime
   * may end midway.
   */
  fun <T> executeIfAlive(action: () -> T): T? = if (isAlive) action() else null

  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T? = bracketIfAliveEx(opening) { terminationAction() }

  fun <T> bracketIfAliveEx(opening: () -> T, terminationAction: (T) -> Unit): T? {
    if (!isAlive) return null
    val value = opening()
    onTermination { terminationAction(value) }
    return value
  }

  // isAlive turns false before the close actions run, last added first
  internal fun doTerminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().also { actions.clear() }
    }
    toRun.asReversed().forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = doTerminate()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

// Ends as soon as either ends
fun intersect(a: Lifetime, b: Lifetime): Lifetime = a.createNested().also { b.attach(it) }

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition = LifetimeDefinition().apply { terminate() }

  val isTerminated: Boolean get() = current.isNotAlive

  fun next(): Lifetime {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() = current.terminate()
}
