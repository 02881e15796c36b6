/*
 * Tells, for each extension point, which listener class to load for which protocol ext and where
 * that ext sits in the model. Each descriptor takes the listener class it is given and derives
 * three things: the ext class it watches, a location string built from simple class names, and the
 * handler object to call. Protocol descriptors name the ext class outright. Solution descriptors
 * place it under the solutions of SolutionModel. Root descriptors read it from the listener's
 * RootExtListener type argument and wrap the listener as an AppExtListener.
 */
package com.jetbrains.rd.protocol

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.SolutionModel
import java.lang.reflect.ParameterizedType

/** Registers the class named by listener for the protocol endpoint named by endpoint. */
abstract class BaseExtListenerDescriptor {
    /**
     * Both start empty and are filled from the registration; isValid rejects a descriptor that
     * lacks either one.
     */
    var endpoint: String = ""
    var listener: String = ""

    open val isValid: Boolean
        get() = endpoint.isNotEmpty() && listener.isNotEmpty()

    internal abstract fun extClass(listenerClass: Class<*>): Class<out RdExtBase>

    internal abstract fun location(extClass: Class<*>): String

    internal open fun handler(listener: Any): Any = listener
}

/** A ProjectExtListener or AppExtListener of the root ext named by ext. */
open class ProtocolExtListenerDescriptor : BaseExtListenerDescriptor() {
    var ext: String = ""

    override val isValid: Boolean
        get() = super.isValid && ext.isNotEmpty()

    /**
     * The class is loaded and initialized through the listener's class loader, so the listener's
     * plugin must be able to see it; asSubclass throws ClassCastException if it is not an
     * RdExtBase.
     */
    override fun extClass(listenerClass: Class<*>): Class<out RdExtBase> =
        Class.forName(ext, true, listenerClass.classLoader).asSubclass(RdExtBase::class.java)

    override fun location(extClass: Class<*>): String = extClass.simpleName

    companion object {
        val EP_NAME: ExtensionPointName<ProtocolExtListenerDescriptor> = ExtensionPointName.create("com.intellij.rd.protocolExtListener")
    }
}

/** A ProjectExtListener or AppExtListener of the ext named by ext on each solution, under its simple name. */
class SolutionExtListenerDescriptor : ProtocolExtListenerDescriptor() {
    /**
     * For an ext class named Foo this gives "SolutionModel.solutions.Foo".
     */
    override fun location(extClass: Class<*>): String =
        "${SolutionModel::class.java.simpleName}.solutions.${extClass.simpleName}"

    companion object {
        val EP_NAME: ExtensionPointName<SolutionExtListenerDescriptor> = ExtensionPointName.create("com.intellij.rd.solutionExtListener")
    }
}

/** A RootExtListener<T>; T is read from the listener class. */
class RootExtListenerDescriptor : BaseExtListenerDescriptor() {
    /**
     * Walks up the superclass chain and looks only at the interfaces each class implements
     * directly. A RootExtListener reached through another interface is not found, and the walk
     * ends in the error.
     */
    override fun extClass(listenerClass: Class<*>): Class<out RdExtBase> {
        var c: Class<*>? = listenerClass
        while (c != null) {
            val type = c.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == RootExtListener::class.java }
            @Suppress("UNCHECKED_CAST")
            if (type != null) return type.actualTypeArguments[0] as Class<out RdExtBase>
            c = c.superclass
        }
        error("$listenerClass is not a RootExtListener")
    }

    override fun location(extClass: Class<*>): String = extClass.simpleName

    /**
     * The listener must implement RootExtListener, or the cast throws.
     */
    override fun handler(listener: Any): Any = (listener as RootExtListener<*>).asAppExtListener()

    companion object {
        val EP_NAME: ExtensionPointName<RootExtListenerDescriptor> = ExtensionPointName.create("com.intellij.rd.rootExtListener")
    }
}
