// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.application

import com.intellij.diagnostic.LoadingState
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import java.awt.EventQueue
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

interface Application : ComponentManager {
  val isDispatchThread: Boolean
  fun <T> runWriteAction(action: () -> T): T
}

// The stand-in application: write actions run the block at once on the calling thread
class ApplicationImpl : ComponentManagerImpl(), Application {
  override val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  /**
   * No write lock is taken here, unlike the platform, where the block runs under the write lock.
   */
  override fun <T> runWriteAction(action: () -> T): T = action()
}

object ApplicationManager {
  @Volatile
  private var application: Application? = null

  // Created on first use, so no boot call is needed
  @JvmStatic
  fun getApplication(): Application = application ?: synchronized(this) {
    application ?: ApplicationImpl().also {
      application = it
      LoadingState.setCurrentState(LoadingState.COMPONENTS_REGISTERED)
    }
  }
}

// Runs the block at once
fun <T> runReadActionBlocking(action: () -> T): T = action()

// The Swing event thread
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField
    val NON_MODAL = ModalityState("NON_MODAL")

    @JvmStatic
    fun defaultModalityState(): ModalityState = NON_MODAL
  }
}

class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(ModalityStateElement) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext.Element = ModalityStateElement(this)

abstract class AccessToken : AutoCloseable {
  abstract fun finish()

  override fun close() = finish()

  companion object {
    @JvmField
    val EMPTY_ACCESS_TOKEN: AccessToken = object : AccessToken() {
      override fun finish() {}
    }
  }
}

object PathManager {
  // Set by the system property rd.config.path, a folder under the temp dir otherwise
  @JvmStatic
  fun getConfigDir(): Path =
    Path.of(System.getProperty("rd.config.path") ?: Path.of(System.getProperty("java.io.tmpdir"), "rd-config").toString())
}
