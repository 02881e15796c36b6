// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

// Delivers synchronously to the handlers whose lifetimes are alive
class Signal<T> : ISignal<T> {
  @Volatile
  private var handlers = listOf<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val h: (T) -> Unit = { handler(it) }
    lifetime.executeIfAlive {
      synchronized(this) { handlers = handlers + h }
      lifetime.onTermination { synchronized(this) { handlers = handlers - h } }
    }
  }

  override fun fire(value: T) = handlers.forEach { it(value) }
}

// advise gives the current value first, then each change
class Property<T>(initial: T) : ISource<T> {
  private val change = Signal<T>()

  @Volatile
  var value: T = initial
    private set

  fun set(newValue: T) {
    if (value == newValue) return
    value = newValue
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    lifetime.executeIfAlive { handler(value) }
  }
}

// advise delivers only once a value is set
class OptProperty<T : Any> : ISource<T> {
  private val change = Signal<T>()

  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(newValue: T) {
    if (valueOrNull == newValue) return
    valueOrNull = newValue
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    valueOrNull?.let { v -> lifetime.executeIfAlive { handler(v) } }
  }
}

// The subscription ends at the first value for which handler returns true
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  val def = lifetime.createNested()
  advise(def.lifetime) { if (def.isAlive && handler(it)) def.terminate() }
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : MutableMap<K, V> by map {
  private val changes = Signal<Pair<K, V?>>()

  override fun put(key: K, value: V): V? {
    val old = synchronized(map) { map.put(key, value) }
    if (old != value) changes.fire(key to value)
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun remove(key: K): V? =
    synchronized(map) { map.remove(key) }?.also { changes.fire(key to null) }

  override fun clear() = synchronized(map) { map.keys.toList() }.forEach { remove(it) }

  // Each entry gets a lifetime that ends when it is removed or replaced, or with lifetime
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entries = HashMap<K, LifetimeDefinition>()
    val onChange = { (key, value): Pair<K, V?> ->
      entries.remove(key)?.terminate()
      if (value != null) {
        val def = lifetime.createNested().also { entries[key] = it }
        handler(def.lifetime, AbstractMap.SimpleImmutableEntry(key, value))
      }
    }
    changes.advise(lifetime, onChange)
    synchronized(map) { map.toList() }.forEach(onChange)
  }
}
