// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.ExtCreationInfoEx
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.RName
import kotlin.reflect.KClass

open class RdBindableBase {
  var location: RName = RName.empty
    private set
  var rdId: RdId? = null
    private set
  var protocol: IProtocol? = null
    private set
  var bindLifetime: Lifetime? = null
    private set
  private val extensions = LinkedHashMap<String, Any>()

  // Registers this entity under a new id until lifetime ends; exts made before are bound too
  open fun bind(lifetime: Lifetime, protocol: IProtocol, location: RName) {
    this.location = location
    this.protocol = protocol
    bindLifetime = lifetime
    rdId = RdId.next().also { protocol.rdEntitiesRegistrar.register(lifetime, it, this) }
    synchronized(extensions) { extensions.toList() }.forEach { (name, ext) -> bindExt(name, ext) }
  }

  // Creates the ext once; a bound one is bound under location.sub(name, ".") and signalled to the protocol
  fun <T : Any> getOrCreateExtension(name: String, clazz: KClass<T>, create: () -> T): T {
    val ext = synchronized(extensions) {
      extensions[name]?.let { return clazz.java.cast(it) }
      create().also { extensions[name] = it }
    }
    bindExt(name, ext)
    return ext
  }

  private fun bindExt(name: String, ext: Any) {
    val lifetime = bindLifetime ?: return
    val protocol = protocol ?: return
    if (ext !is RdBindableBase) return
    ext.bind(lifetime, protocol, location.sub(name, "."))
    val hash = (ext as? RdExtBase)?.serializationHash ?: 0L
    protocol.extCreated.fire(ExtCreationInfoEx(ExtCreationInfo(ext.location, rdId, hash), true))
  }
}

abstract class RdExtBase : RdBindableBase() {
  open val serializationHash: Long get() = 0L
}
