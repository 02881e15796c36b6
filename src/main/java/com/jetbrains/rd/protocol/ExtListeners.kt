package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime

/** Called for each ext of its location once the ext is bound and its project session known. */
interface ProjectExtListener {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, parent: RdBindableBase?, ext: RdExtBase)
}

/** Called for each ext of its location as soon as the ext is bound. */
interface AppExtListener {
    fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: RdBindableBase?, ext: RdExtBase)
}

/** Listens to the root ext T, located by T's simple name. */
interface RootExtListener<T : RdExtBase> {
    fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}

/**
 * The root listener receives ext as its model, and parent is ignored.
 */
internal fun RootExtListener<*>.asAppExtListener(): AppExtListener = object : AppExtListener {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: RdBindableBase?, ext: RdExtBase) {
        // This cast is unchecked. An ext of the wrong type fails with ClassCastException inside
        // the listener, not here.
        @Suppress("UNCHECKED_CAST")
        (this@asAppExtListener as RootExtListener<RdExtBase>).extensionCreated(lifetime, session, ext)
    }
}
