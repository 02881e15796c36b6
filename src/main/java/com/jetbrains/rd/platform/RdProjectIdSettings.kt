/*
 * Persists, per application and roaming only locally, a map from project path to a random UUID
 * string, so a path keeps the same id across restarts. Access to the map goes through stateLock,
 * and the platform learns of new entries through the modification count.
 */
package com.jetbrains.rd.platform

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.Storage
import com.intellij.openapi.util.ModificationTracker
import com.intellij.util.xmlb.annotations.MapAnnotation
import com.intellij.util.xmlb.annotations.OptionTag

import java.util.UUID
import java.util.concurrent.atomic.LongAdder

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "RdProjectIdSettings", storages = [Storage("rdProjectIds.xml", roamingType = RoamingType.LOCAL)], category = SettingsCategory.OTHER)
class RdProjectIdSettings : PersistentStateComponent<RdProjectIdSettings.State>, ModificationTracker {

    /**
     * Counts ids added by getOrCreateRdProjectId. It is summed with the state's own count so that
     * the store sees a change after each new entry.
     */
    private val modCount = LongAdder()

    class State : BaseState() {
        @get:OptionTag
        @get:MapAnnotation
        val rdProjectIds by linkedMap<String, String>()
    }

    private var state = State()

    private val stateLock = Any()

    /**
     * Looks up the exact path string, creating and storing a new UUID only on a miss. The counter
     * is bumped only on creation, so repeated calls for one path return the same id and leave the
     * count unchanged.
     */
    fun getOrCreateRdProjectId(projectPath: String): String {
        synchronized(stateLock) {
            return state.rdProjectIds.getOrPut(projectPath) {
                modCount.increment()
                UUID.randomUUID().toString()
            }
        }
    }

    override fun getModificationCount(): Long {
        synchronized(stateLock) {
            return modCount.sum() + state.modificationCount
        }
    }

    override fun getState(): State {
        return state
    }

    override fun loadState(state: State) {
        synchronized(stateLock) {
            this.state = state
        }
    }

    /**
     * With no saved file, starts from an empty map through loadState, so that swap also happens
     * under the lock.
     */
    override fun noStateLoaded() {
        loadState(State())
    }
}
