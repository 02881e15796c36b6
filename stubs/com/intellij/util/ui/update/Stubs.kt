// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.Timer

// Updates with equal identities merge: the later one replaces the earlier.
abstract class Update(private val identity: Any) : Runnable {
  open fun isDisposed(): Boolean = false
  open fun isExpired(): Boolean = false

  override fun equals(other: Any?): Boolean = other is Update && identity == other.identity
  override fun hashCode(): Int = identity.hashCode()
  override fun toString(): String = "Update($identity)"
}

// Runs the queued updates on the Swing event thread once mergingTimeSpan ms passed since the first queued one (or,
// with restartTimerOnAdd, since the last one), skipping those disposed or expired by then.
open class MergingUpdateQueue(
  private val name: String,
  mergingTimeSpan: Int,
  isActive: Boolean,
  modalityStateComponent: JComponent?,
  parent: Disposable? = null,
  activationComponent: JComponent? = null,
  executeInDispatchThread: Boolean = true,
) : Disposable {
  private val pending = LinkedHashMap<Update, Update>()
  /**
   * isActive and executeInDispatchThread are ignored, so updates always run on the event thread,
   * even where the platform would wait for activation.
   */
  private val timer = Timer(mergingTimeSpan) { flush() }.apply { isRepeats = false }
  private var restartTimerOnAdd = false
  @Volatile
  private var disposed = false

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun setRestartTimerOnAdd(restart: Boolean) {
    restartTimerOnAdd = restart
  }

  fun queue(update: Update) {
    if (disposed) return
    synchronized(pending) {
      pending.remove(update)
      pending[update] = update
    }
    if (restartTimerOnAdd) timer.restart() else if (!timer.isRunning) timer.start()
  }

  fun flush() {
    timer.stop()
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    for (update in updates) {
      if (!update.isDisposed() && !update.isExpired()) update.run()
    }
  }

  fun cancelAllUpdates() {
    timer.stop()
    synchronized(pending) { pending.clear() }
  }

  override fun dispose() {
    disposed = true
    cancelAllUpdates()
  }

  override fun toString(): String = "MergingUpdateQueue($name)"

  companion object {
    @JvmField
    val ANY_COMPONENT: JComponent = object : JComponent() {}
  }
}
