package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs queued actions through scheduler, except while a background thread is let in: that thread then
 * counts as the dispatcher's own, and the queue waits until it leaves.
 */
class RdDispatcher(private val scheduler: IScheduler) : IScheduler {
  private val pending = ConcurrentLinkedQueue<() -> Unit>()
  // Threads let in, with their nesting depth
  private val allowed = ConcurrentHashMap<Thread, Int>()

  // Runs actions one by one, in order, off the dispatcher's thread
  val backgroundScheduler: IScheduler by lazy { BackgroundScheduler() }

  /**
   * This is true on the scheduler's own thread and on any thread that was let in, so code can run
   * inline there.
   */
  override val isActive: Boolean
    get() = scheduler.isActive || allowed.containsKey(Thread.currentThread())

  override fun queue(action: () -> Unit) {
    pending.add(action)
    // One pump is queued per action. A pump that finds the queue empty, or a thread let in,
    // returns at once.
    scheduler.queue(::pump)
  }

  private fun pump() {
    // Actions run in queue order. The loop stops as soon as a thread is let in, and the rest stay
    // queued.
    while (allowed.isEmpty()) (pending.poll() ?: return)()
  }

  fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) {
    val thread = Thread.currentThread()
    // The same thread may be let in more than once. Each lifetime takes back one count.
    allowed.merge(thread, 1, Int::plus)
    lifetime.onTermination {
      // Returning null drops the entry when the count reaches zero.
      allowed.computeIfPresent(thread) { _, n -> (n - 1).takeIf { it > 0 } }
      // This restarts pumping for actions queued while threads were in. Without it they would wait
      // for the next queue call.
      if (allowed.isEmpty() && pending.isNotEmpty()) scheduler.queue(::pump)
    }
  }

  private class BackgroundScheduler : IScheduler {
    /**
     * The pool has at most one thread, which ends after 10 idle seconds. The unbounded queue keeps
     * actions in submission order.
     */
    private val executor = ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
      Thread(r, "RdDispatcher background").apply { isDaemon = true }
    }
    private val active = ThreadLocal.withInitial { false }

    override val isActive: Boolean get() = active.get()

    override fun queue(action: () -> Unit) = executor.execute {
      active.set(true)
      // The flag is cleared in finally, so an action that throws does not leave the pool thread
      // marked active.
      try { action() } finally { active.set(false) }
    }
  }
}

/** This scheduler if it is a dispatcher, else a dispatcher over it. */
fun IScheduler.getAsRdDispatcher(): RdDispatcher = this as? RdDispatcher ?: RdDispatcher(this)
