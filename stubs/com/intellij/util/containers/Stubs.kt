// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.containers

// A map that also finds the keys of a value
class BidirectionalMap<K, V> {
  private val map = HashMap<K, V>()
  private val keysByValue = HashMap<V, MutableList<K>>()

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    map.put(key, value)?.let { old -> keysByValue[old]?.let { it.remove(key); if (it.isEmpty()) keysByValue.remove(old) } }
    keysByValue.getOrPut(value) { ArrayList() }.add(key)
  }

  fun getKeysByValue(value: V): List<K>? = keysByValue[value]
}

// Several values per key; get gives a copy, empty for an unknown key
class MultiMap<K, V> {
  private val map = LinkedHashMap<K?, MutableList<V>>()

  fun putValue(key: K?, value: V) = synchronized(map) { map.getOrPut(key) { ArrayList() }.add(value) }

  fun get(key: K?): Collection<V> = synchronized(map) { map[key]?.toList() ?: emptyList() }

  fun remove(key: K?, value: V): Boolean = synchronized(map) {
    val values = map[key] ?: return false
    values.remove(value).also { if (values.isEmpty()) map.remove(key) }
  }
}

fun <T> Collection<T>.toArray(array: Array<T>): Array<T> = java.util.Arrays.copyOf(array, size).also { r -> forEachIndexed { i, e -> r[i] = e } }
