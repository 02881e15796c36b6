package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// Client-session service: ids of actions the ActionManager does not know. An id lives while some lifetime
// that asked for it is alive; ids are unique across sessions, so getAction needs no session.
class DynamicActionsIdHolder {
  private class Entry(val id: String) {
    /**
     * Counts the lifetimes that asked for this id and have not yet terminated.
     */
    var holders = 0
  }

  private val entries = HashMap<AnAction, Entry>()

  fun getOrCreateIdForLifetime(action: AnAction, lifetime: Lifetime): String {
    val entry = synchronized(entries) {
      // The counter is shared by every holder, so ids like "dynamic#1" and "dynamic#2" are never
      // handed out twice. The action enters the shared map when its entry is first made.
      entries.getOrPut(action) { Entry(DYNAMIC_ID_PREFIX + nextId.incrementAndGet()).also { actions[it.id] = action } }
        .also { it.holders++ }
    }
    lifetime.onTermination {
      synchronized(entries) {
        // The id leaves both maps only when the last lifetime holding it terminates.
        if (--entry.holders == 0 && entries.remove(action) === entry) actions.remove(entry.id)
      }
    }
    return entry.id
  }

  companion object {
    internal const val DYNAMIC_ID_PREFIX = "dynamic#"

    private val nextId = AtomicLong()
    private val actions = ConcurrentHashMap<String, AnAction>()

    /**
     * Returns null for an id never given out, or once every lifetime holding it has ended.
     */
    fun getAction(id: String): AnAction? = actions[id]
  }
}
