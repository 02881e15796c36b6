// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * broadcastDirection and immediateDelivery are stored, but MessageBus here never reads them, while
 * the platform uses the direction to reach child buses.
 */
class Topic<L : Any>(val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN, val immediateDelivery: Boolean = false) {
  enum class BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  annotation class AppLevel

  override fun toString(): String = "Topic(${listenerClass.name})"
}

// Delivers at once, on the publishing thread, to the handlers subscribed on this bus
class MessageBus {
  private val handlers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun connect(parentDisposable: Disposable? = null): MessageBusConnection =
    MessageBusConnection(this).also { if (parentDisposable != null) Disposer.register(parentDisposable, it) }

  internal fun add(topic: Topic<*>, handler: Any) {
    handlers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  internal fun remove(topic: Topic<*>, handler: Any) {
    handlers[topic]?.remove(handler)
  }

  // A failing handler is logged and the others still run
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
      // Only handlers on this bus are called, in subscription order; child or parent buses get
      // nothing, unlike the platform's bus.
      for (handler in handlers[topic].orEmpty()) {
        try {
          method.invoke(handler, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          Logger.getInstance(MessageBus::class.java).error("Handler of $topic failed", e.targetException)
        }
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler
    bus.add(topic, handler)
  }

  override fun dispose() {
    subscriptions.forEach { (topic, handler) -> bus.remove(topic, handler) }
    subscriptions.clear()
  }
}
