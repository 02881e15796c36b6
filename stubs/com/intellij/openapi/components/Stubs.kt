// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.lang.reflect.Modifier
import kotlin.properties.ReadOnlyProperty

interface ComponentManager : UserDataHolder, Disposable {
  val isDisposed: Boolean
  val messageBus: MessageBus

  // A concrete class is created on first request and kept; interfaces and abstract classes need a registered instance
  fun <T : Any> getService(serviceClass: Class<T>): T?

  // Stand-in way to supply a service (e.g. the implementation of an interface); dropped when parentDisposable is disposed
  fun <T : Any> registerServiceInstance(serviceInterface: Class<T>, instance: T, parentDisposable: Disposable? = null)
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("Cannot find service ${T::class.java.name} in $this")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

// Service container of the stand-in application, projects and client sessions. Close them with Disposer.dispose.
open class ComponentManagerImpl : UserDataHolderBase(), ComponentManager {
  private val services = LinkedHashMap<Class<*>, Any>()

  override val isDisposed: Boolean get() = Disposer.isDisposed(this)
  override val messageBus: MessageBus = MessageBus()

  override fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    // Any other concrete class is created here, unlike the platform, which creates only declared
    // or @Service-annotated services and gives null for the rest.
    if (serviceClass.isInterface || Modifier.isAbstract(serviceClass.modifiers)) return null
    // a no-arg constructor or one taking this container (Project, ClientSession...)
    val constructor = serviceClass.declaredConstructors
      .filter { c -> c.parameterCount == 0 || c.parameterCount == 1 && c.parameterTypes[0].isInstance(this) }
      .maxByOrNull { it.parameterCount } ?: error("No suitable constructor for service ${serviceClass.name}")
    constructor.isAccessible = true
    val instance = if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    services.getOrPut(serviceClass) { instance }.let { serviceClass.cast(it) }
  }

  override fun <T : Any> registerServiceInstance(serviceInterface: Class<T>, instance: T, parentDisposable: Disposable?) {
    synchronized(services) { services[serviceInterface] = instance }
    if (parentDisposable != null) Disposer.register(parentDisposable) {
      synchronized(services) { if (services[serviceInterface] === instance) services.remove(serviceInterface) }
    }
  }

  override fun dispose() {
    synchronized(services) { services.values.toList().asReversed() }.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
  }
}

@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [], val category: SettingsCategory = SettingsCategory.OTHER)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT)

enum class RoamingType { DEFAULT, LOCAL }

enum class SettingsCategory { OTHER }

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
  fun noStateLoaded() {}
}

abstract class BaseState {
  @Volatile
  var modificationCount: Long = 0L
    private set

  fun incrementModificationCount() {
    modificationCount++
  }

  // A map whose changes count as modifications of this state
  protected fun <K, V> linkedMap(): ReadOnlyProperty<BaseState, MutableMap<K, V>> {
    val map = object : LinkedHashMap<K, V>() {
      override fun put(key: K, value: V): V? = super.put(key, value).also { if (it != value) incrementModificationCount() }
      override fun remove(key: K): V? = super.remove(key).also { if (it != null) incrementModificationCount() }
    }
    return ReadOnlyProperty { _, _ -> map }
  }
}
