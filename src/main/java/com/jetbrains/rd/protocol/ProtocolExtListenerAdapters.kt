package com.jetbrains.rd.protocol

import com.intellij.openapi.extensions.PluginDescriptor
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.SolutionModel

/** The listener of one ext location: its ext class and the ProjectExtListener or AppExtListener to call. */
abstract class ProtocolExtListenerAdapterBase {
    abstract val location: String
    abstract val extClass: Class<out RdExtBase>
    abstract val handlerInstance: Any
}

/** Loads the descriptor's listener from its plugin on first use; equal for equal descriptor and plugin. */
data class ProtocolExtListenerAdapter(val descriptor: BaseExtListenerDescriptor, val pluginDescriptor: PluginDescriptor) : ProtocolExtListenerAdapterBase() {
    /**
     * The class is loaded with the plugin's class loader on first access. A missing class throws
     * then, not when the adapter is made.
     */
    private val listenerClass by lazy { Class.forName(descriptor.listener, true, pluginDescriptor.pluginClassLoader) }

    override val extClass by lazy { descriptor.extClass(listenerClass) }

    /**
     * location needs extClass, which needs listenerClass, so touching location first loads both.
     */
    override val location by lazy { descriptor.location(extClass) }

    /**
     * The listener needs a no-argument constructor. Each adapter makes one instance, on first use.
     */
    override val handlerInstance by lazy { descriptor.handler(listenerClass.getDeclaredConstructor().newInstance()) }
}

/**
 * Takes a listener object instead of a class name, so nothing is loaded by reflection.
 */
class SolutionModelListenerAdapter(listener: RootExtListener<SolutionModel>) : ProtocolExtListenerAdapterBase() {
    override val location: String = SolutionModel::class.java.simpleName
    override val extClass: Class<out RdExtBase> = SolutionModel::class.java
    override val handlerInstance: Any = listener.asAppExtListener()
}
