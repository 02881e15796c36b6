// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.string.RName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

data class RdId(val hash: Long) {
  companion object {
    private val last = AtomicLong()
    fun next() = RdId(last.incrementAndGet())
  }
}

interface IScheduler {
  // true on the scheduler's own thread
  val isActive: Boolean
  fun queue(action: () -> Unit)
  fun invokeOrQueue(action: () -> Unit) = if (isActive) action() else queue(action)
}

interface IMarshaller<T> {
  fun read(bytes: ByteArray): T
  fun write(value: T): ByteArray
}

abstract class RdContext<T>(val key: String, val heavy: Boolean, val serializer: IMarshaller<T>) {
  abstract fun getValue(): T

  val value: T
    @JvmName("value") get() = getValue()

  // The returned handle restores the previous value when closed
  abstract fun updateValue(newValue: T): AutoCloseable

  open fun getValueForPerContextEntity(): T = getValue()
}

// rdId: the id of the entity the ext was created on, null for a root ext of the protocol
data class ExtCreationInfo(val rName: RName, val rdId: RdId?, val hash: Long)

data class ExtCreationInfoEx(val info: ExtCreationInfo, val isLocal: Boolean)

// Bound entities by id, each until its bind lifetime ends
class RdEntitiesRegistrar {
  private val entities = ConcurrentHashMap<RdId, Any>()

  fun register(lifetime: Lifetime, id: RdId, entity: Any) {
    entities[id] = entity
    lifetime.onTermination { entities.remove(id, entity) }
  }

  fun tryGetDynamic(id: RdId): Any? = entities[id]
}

interface IProtocol {
  val lifetime: Lifetime
  val scheduler: IScheduler
  val extCreated: ISignal<ExtCreationInfoEx>
  val rdEntitiesRegistrar: RdEntitiesRegistrar
  fun <T : RdExtBase> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

// Root exts are bound under location.sub(simple class name, ".")
class Protocol(name: String, override val scheduler: IScheduler, override val lifetime: Lifetime) : IProtocol {
  val location = RName.empty.sub(name, "")
  override val extCreated = Signal<ExtCreationInfoEx>()
  override val rdEntitiesRegistrar = RdEntitiesRegistrar()
  private val extensions = HashMap<KClass<*>, RdExtBase>()

  override fun <T : RdExtBase> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T {
    val ext = synchronized(extensions) {
      extensions[clazz]?.let { return clazz.java.cast(it) }
      create().also { extensions[clazz] = it }
    }
    ext.bind(lifetime, this, location.sub(clazz.java.simpleName, "."))
    extCreated.fire(ExtCreationInfoEx(ExtCreationInfo(ext.location, null, ext.serializationHash), true))
    return ext
  }
}
