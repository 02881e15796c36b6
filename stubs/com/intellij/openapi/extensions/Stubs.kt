// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException

interface PluginDescriptor {
  val pluginClassLoader: ClassLoader?
}

// Stand-in descriptor of the plugin that registers an extension
data class DefaultPluginDescriptor(val name: String, override val pluginClassLoader: ClassLoader? = DefaultPluginDescriptor::class.java.classLoader) : PluginDescriptor

interface ExtensionPointListener<T> {
  fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {}
  fun extensionRemoved(extension: T, pluginDescriptor: PluginDescriptor) {}
}

class ExtensionPoint<T : Any> internal constructor(val name: String) {
  private class Entry<T>(val extension: T, val pluginDescriptor: PluginDescriptor)

  private val entries = CopyOnWriteArrayList<Entry<T>>()
  private val listeners = CopyOnWriteArrayList<ExtensionPointListener<T>>()

  val extensionList: List<T> get() = entries.map { it.extension }

  // With invokeForLoadedExtensions the listener first hears of the extensions already there; it is removed when parentDisposable is disposed
  fun addExtensionPointListener(listener: ExtensionPointListener<T>, invokeForLoadedExtensions: Boolean, parentDisposable: Disposable?) {
    listeners += listener
    if (invokeForLoadedExtensions) entries.forEach { listener.extensionAdded(it.extension, it.pluginDescriptor) }
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  // Stand-in way to register an extension: it stays until parentDisposable is disposed
  fun registerExtension(extension: T, parentDisposable: Disposable) =
    registerExtension(extension, DefaultPluginDescriptor("stand-in"), parentDisposable)

  fun registerExtension(extension: T, pluginDescriptor: PluginDescriptor, parentDisposable: Disposable) {
    val entry = Entry(extension, pluginDescriptor)
    // Extensions keep the order in which they were registered, while the platform also sorts them
    // by the order attribute each one declares, such as first or last.
    entries += entry
    listeners.forEach { it.extensionAdded(extension, pluginDescriptor) }
    Disposer.register(parentDisposable) {
      if (entries.remove(entry)) listeners.forEach { it.extensionRemoved(extension, pluginDescriptor) }
    }
  }

  internal companion object {
    val points = ConcurrentHashMap<String, ExtensionPoint<*>>()
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val point: ExtensionPoint<T> get() = ExtensionPoint.points.computeIfAbsent(name) { ExtensionPoint<T>(it) } as ExtensionPoint<T>

  val extensionList: List<T> get() = point.extensionList

  val extensions: List<T> get() = extensionList

  // The first non-null result; a failing extension is logged and skipped
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? {
    for (extension in extensionList) {
      try {
        processor(extension)?.let { return it }
      }
      catch (e: ProcessCanceledException) {
        throw e
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        Logger.getInstance(ExtensionPointName::class.java).error("Extension $extension of $name failed", e)
      }
    }
    return null
  }

  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
