// Stand-in of the host platform, written from this project's callers.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.atomic.AtomicLong

val application: Application get() = ApplicationManager.getApplication()

@JvmName("currentApplication")
fun getApplication(): Application = ApplicationManager.getApplication()

object BitUtil {
  @JvmStatic
  fun isSet(flags: Int, mask: Int): Boolean = flags and mask == mask

  @JvmStatic
  fun set(value: Int, mask: Int, setBit: Boolean): Int = if (setBit) value or mask else value and mask.inv()
}

// Immutable map: plus and minus give new maps
class SmartFMap<K, V> private constructor(private val map: Map<K, V>) : AbstractMap<K, V>() {
  override val entries: Set<Map.Entry<K, V>> get() = map.entries

  override fun get(key: K): V? = map[key]

  fun plus(key: K, value: V): SmartFMap<K, V> = SmartFMap(LinkedHashMap(map).apply { put(key, value) })

  fun minus(key: K): SmartFMap<K, V> = if (key !in map) this else SmartFMap(LinkedHashMap(map).apply { remove(key) })

  companion object {
    private val EMPTY = SmartFMap<Any?, Any?>(kotlin.collections.emptyMap())

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <K, V> emptyMap(): SmartFMap<K, V> = EMPTY as SmartFMap<K, V>
  }
}

object PlatformUtils {
  // Set by the system property rd.platform.prefix
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("rd.platform.prefix", "Host")

  // The client side of remote development; set by the system property rd.platform.client=true
  @JvmStatic
  fun isJetBrainsClient(): Boolean = java.lang.Boolean.getBoolean("rd.platform.client")
}

// Increasing stamps
object LocalTimeCounter {
  private val counter = AtomicLong()

  @JvmStatic
  fun currentTime(): Long = counter.incrementAndGet()
}
