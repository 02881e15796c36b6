/*
 * Routes RD extension-creation signals from the protocol to listener adapters registered for the
 * same location string, binding the matching ext model and calling each adapter's
 * ProjectExtListener or AppExtListener handler. Signals whose RName lies under a solution are held
 * per solution id until startDeliveringMessages supplies that solution's project session, and are
 * then replayed. Signals for a solution closed within the last six minutes are dropped. Adapters
 * come from three extension points filtered by endpoint, plus a built-in SolutionModel listener
 * that stops delivery when a solution entry's lifetime ends. One lock guards the per-solution
 * maps, and remote signals are handled on the background scheduler.
 */
package com.jetbrains.rd.protocol

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.ExtCreationInfoEx
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.protocol.getAsRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.string.RName
import com.jetbrains.rd.util.threading.coroutines.launch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

/**
 * Construction runs the init block, which fills adapters before subscribing to extCreated, so
 * early signals can already find their listeners. The init block sits below the field
 * declarations, so the maps exist when it runs.
 */
abstract class ProtocolExtListenerManagerBase(val lifetime: Lifetime, val appSession: ClientAppSession, val protocol: Protocol, val endpoint: String) {
    /**
     * Maps a solution id to its project session. Only startDeliveringMessages sets an entry, and
     * setting an id that is already present raises an error.
     */
    private val projectSessions: MutableMap<String, ClientProjectSession> = mutableMapOf()
    /**
     * An id is present from close until six minutes later. The value is false for the first minute
     * and true after that; while present, signals for that id are dropped, and a true value also
     * logs an error.
     */
    private val recentlyClosedProjectSessions: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Holds (info, isLocal) signals that arrive for a solution with no session yet. A start call
     * drains the list for replay; a stop call discards it.
     */
    private val accumulatedMessages: MutableMap<String, MutableList<ExtCreationInfoEx>> = mutableMapOf()
    private val lock = Any()
    /**
     * Keyed by the string that toLocation builds from a signal's RName. Every adapter under one
     * key must name the same ext class, or handleMessage refuses the signal.
     */
    private val adapters = MultiMap<String, ProtocolExtListenerAdapterBase>()

    fun startDeliveringMessages(projectSession: ClientProjectSession, solution: Solution) {
        val solutionId = solution.location.tryGetSolutionId()
        if (solutionId == null) {
            logger.error("Failed to get solution location for solution: ${solution.location}")
            return
        }
        if (isDisposed(projectSession))
            return
        // The session is registered and the queue drained in one locked step. A signal arriving
        // concurrently is therefore either in the drained list or sees the session, and is never
        // queued after the drain.
        val preparedMessages = synchronized(lock) {
            if (projectSessions[solutionId] != null)
                error("Tried to reset a project session ${projectSessions[solutionId]} ${solutionId} with ${projectSession}")
            projectSessions[solutionId] = projectSession
            accumulatedMessages.remove(solutionId) ?: listOf()
        }
        // Replay runs on the calling thread outside the lock, including remote signals that would
        // otherwise go to the background scheduler.
        for ((info, isLocal) in preparedMessages) {
            if (logger.isTraceEnabled) logger.trace("init listeners on background for model ${info.rName}, isLocal=${isLocal}")
            handleMessage(protocol, projectSession, info, isLocal)
        }
    }

    private fun stopDeliveringMessages(solutionId: String) {
        synchronized(lock) {
            accumulatedMessages.remove(solutionId)
            projectSessions.remove(solutionId)
            // put returns a previous value only if this id is already in the recently-closed
            // window, which trips the assertion.
            logger.assertTrue(recentlyClosedProjectSessions.put(solutionId, false) == null, "Solution: $solutionId closed twice?")
        }
        // Timeline after close: signals are silently dropped for one minute, dropped with an error
        // logged until minute six, and then the id is forgotten.
        lifetime.launch {
            delay(1.minutes)
            synchronized(lock) {
                recentlyClosedProjectSessions[solutionId] = true
            }
            delay(5.minutes)
            synchronized(lock) {
                logger.assertTrue(recentlyClosedProjectSessions.remove(solutionId) != null)
            }
        }
    }

    /**
     * The order matters: listeners must be registered before protocol signals are observed.
     */
    init {
        adviseOnListeners()
        adviseOnProtocol()
    }

    private fun adviseOnProtocol() {
        val scheduler = protocol.scheduler.getAsRdDispatcher()

        protocol.extCreated.advise(lifetime) { infoEx ->
            val (info, isLocal) = infoEx

            // Null when no ancestor of the name matches the solution pattern; such signals skip
            // all per-solution bookkeeping.
            val solutionId = info.rName.tryGetSolutionId()

            var projectSession: ClientProjectSession? = null

            if (solutionId != null) {
                // Cases under the lock: if a session exists, it is used. If the id was recently
                // closed, the signal is dropped. Otherwise the signal is queued, and a remote
                // signal stops there. A local signal continues with a null session.
                projectSession = synchronized(lock) {
                    val session = projectSessions[solutionId]
                    if (session == null) {
                        val isClosed = recentlyClosedProjectSessions[solutionId]
                        if (isClosed != null) {
                            if (isClosed)
                                logger.error("Solution: $solutionId has long been closed, but ext: ${infoEx} is still trying to be created")
                            return@advise
                        }
                        beforeAccumulateExcCreationSignal(info, isLocal)
                        accumulatedMessages
                            .getOrPut(solutionId) { mutableListOf() }
                            .add(infoEx)
                        if (!isLocal)
                            return@advise
                    }
                    session
                }
            }

            // Local signals are handled synchronously on the signal's thread; remote ones are
            // queued on the background scheduler.
            if (isLocal)
                handleMessage(protocol, projectSession, info, isLocal)
            else
                scheduler.backgroundScheduler.invokeOrQueue { handleMessage(protocol, projectSession, info, isLocal) }
        }
    }

    /**
     * Subclass hook, called while the lock is held, just before a signal is queued for a solution
     * without a session.
     */
    protected open fun beforeAccumulateExcCreationSignal(info: ExtCreationInfo, isLocal: Boolean) { }

    /**
     * For each solutions-map entry, the id is computed when the entry appears.
     * stopDeliveringMessages runs with that id when the entry's lifetime ends; a location without
     * an id throws.
     */
    private fun adviseOnSolutionsMap(lifetime: Lifetime, model: SolutionModel) {
        model.solutions.view(lifetime) { lt, solution ->
            lt.bracketIfAliveEx(
                { solution.value.location.tryGetSolutionId() ?: error("Failed to get solution location from solution: $solution") },
                { solutionId ->
                    stopDeliveringMessages(solutionId)
                }
            )
        }
    }

    private fun adviseOnListeners() {
        // Nested under lifetime, so all extension-point listeners are unregistered when the
        // manager's lifetime ends.
        val disposable = lifetime.createNestedDisposable()
        addSolutionModelListener()
        adviseOnExtensionPoint(ProtocolExtListenerDescriptor.EP_NAME.point, disposable)
        adviseOnExtensionPoint(SolutionExtListenerDescriptor.EP_NAME.point, disposable)
        adviseOnExtensionPoint(RootExtListenerDescriptor.EP_NAME.point, disposable)
    }

    private fun addSolutionModelListener() {
        val listener = SolutionModelListener(this)
        // Registered directly, without an extension point, and keyed by the model's simple class
        // name.
        adapters.putValue(SolutionModel::class.simpleName, SolutionModelListenerAdapter(listener))
    }

    private fun <T : BaseExtListenerDescriptor> adviseOnExtensionPoint(extensionPoint: ExtensionPoint<T>, disposable: Disposable) {
        val listener = object : ExtensionPointListener<T> {
            override fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {
                onExtensionAdded(extension, pluginDescriptor)
            }

            override fun extensionRemoved(extension: T, pluginDescriptor: PluginDescriptor) {
                onExtensionRemoved(extension, pluginDescriptor)
            }

        }
        // Passing true also replays extensionAdded for extensions already loaded, so the adapters
        // cover existing and later plugins.
        extensionPoint.addExtensionPointListener(listener, true, disposable)
    }

    private fun <T : BaseExtListenerDescriptor> onExtensionAdded(extension: T, descriptor: PluginDescriptor) {
        // Only an explicit false rejects the extension; a null validity is accepted.
        if (extension.isValid == false) {
            logger.error("extension is broken: $extension")
            return
        }
        if (!extension.endpoint.equals(endpoint))
            return
        val adapter = ProtocolExtListenerAdapter(extension, descriptor)
        adapters.putValue(adapter.location, adapter)
    }

    private fun onExtensionRemoved(extension: BaseExtListenerDescriptor, pluginDescriptor: PluginDescriptor) {
        if (!extension.endpoint.equals(endpoint))
            return
        // A fresh adapter is built for removal, so MultiMap.remove relies on the adapter's equals
        // to find the instance that was added.
        val adapter = ProtocolExtListenerAdapter(extension, pluginDescriptor)
        adapters.remove(adapter.location, adapter)
    }

    /**
     * Resolves the adapters for the location, finds the parent entity, creates or fetches the ext
     * instance, and then, for local signals only, invokes each adapter's handler under the ext's
     * bind lifetime.
     */
    protected open fun handleMessage(protocol: Protocol, projectSession: ClientProjectSession?, info: ExtCreationInfo, isLocal: Boolean) {
        val location = info.rName.toLocation()
        val listeners = adapters.get(location)

        if (listeners.isEmpty())
            return

        // A null rdId means the ext hangs directly off the protocol; otherwise the parent is
        // looked up in the entity registry.
        val parent = info.rdId?.let { findParent(protocol, it) }

        // A missing parent is expected once the session or application has been disposed, so an
        // error is logged only while they are still alive.
        if (info.rdId != null && parent == null) {
            if (isDisposed(projectSession))
                return
            logger.error("Failed to get parent for location \"${info.rName}\"")
            return
        }

        // Background-thread permission is tied to this definition and ended in finally, so it
        // lasts only for this call.
        val def = LifetimeDefinition()
        try {

            val backgroundLifetime = def.lifetime
            protocol.scheduler.getAsRdDispatcher().allowBackgroundThreadAndSuppressPumping(backgroundLifetime)

            @Suppress("UNCHECKED_CAST")
            val extClass = try {
                val extClasses = listeners.map { it.extClass }
                // first() cannot fail here, because an empty listener list returned earlier.
                val firstValue = extClasses.first()
                if (!extClasses.all { it == firstValue }) {
                    error("All ext classes must be the same, found: [${listeners.joinToString { it.extClass.simpleName }}]")
                }
                firstValue as Class<RdExtBase>
            }
            catch (e: Exception) {
                logger.error("Failed to create extension instance for location \"${location}\"", e)
                return
            }

            val (boundExt, isNew) = try {
                createExtInstance(protocol, extClass, info.rName, parent, info.hash)
            } catch (e: Exception) {
                logger.error("Failed to create extension instance for location \"${location}\"", e)
                return
            }

            // Handlers run only for local signals. The assertion expects that a local ext already
            // existed, so getOrCreateExtension returned an existing instance.
            if (isExtListeningAllowed(boundExt) && isLocal) {
                logger.assertTrue(!isNew)
                for (adapter in listeners) {
                    try {
                        val categoryInstance = adapter.handlerInstance

                        val bindLifetime = boundExt.bindLifetime ?: error("Bind lifetime is not initialized yet for extension ${adapter.extClass}")
                        bindLifetime.executeIfAlive {
                            // Project listeners get a lifetime that ends with either the ext
                            // binding or the session, and are skipped when there is no session.
                            // Adapters of neither listener type are ignored.
                            if (categoryInstance is ProjectExtListener && projectSession != null) {
                                if (projectSession.isDisposed) return@executeIfAlive
                                categoryInstance.extensionCreated(
                                        intersect(bindLifetime, projectSession.lifetime),
                                        projectSession,
                                        parent,
                                        boundExt
                                )
                            }
                            else if (categoryInstance is AppExtListener) {
                                categoryInstance.extensionCreated(
                                        bindLifetime,
                                        appSession,
                                        parent,
                                        boundExt
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // A cancellation is reported only while the session and application are
                        // alive, and the loop then continues with the next adapter.
                        if (e is CancellationException) {
                            if (!isDisposed(projectSession))
                                logger.error("Failed to create extension instance for location \"${location}\"", Exception("Unexpectedly cancelled", e))
                            continue
                        }
                        logger.error("Failed to create protocol listener for location \"${location}\"", e)
                    }
                }
            }
        }
        finally {
            def.terminate()
        }
    }

    /**
     * Subclass hook; returning false creates and binds the ext but calls no listener.
     */
    open fun isExtListeningAllowed(boundExt: RdExtBase): Boolean = true

    /**
     * With a null session, only the app session and the application are checked.
     */
    private fun isDisposed(projectSession: ClientProjectSession?) =
            (projectSession != null && (projectSession.isDisposed || projectSession.project.isDisposed || projectSession.project.lifetime.isNotAlive)) ||
                    appSession.isDisposed ||
                    ApplicationManager.getApplication().let { app -> app.isDisposed || app.lifetime.isNotAlive }

    /**
     * Returns the ext actually registered and whether it is the instance built here. The first
     * value is false when another caller created the extension first.
     */
    private fun createExtInstance(protocol: IProtocol, extClass: Class<RdExtBase>, rName: RName, parent: RdBindableBase?, hash: Long): Pair<RdExtBase, Boolean> {
        val extInstance: RdExtBase
        val actualExt: RdExtBase

        if (parent != null) {
            extInstance = extClass.getConstructor().newInstance()
            actualExt = parent.getOrCreateExtension(rName.localName, RdExtBase::class, { extInstance })
        } else {
            // Invoked with a null receiver, so internalCreateModel must be a static method on
            // extClass that takes a Lifetime and an IProtocol.
            extInstance = extClass.getMethod(
                            "internalCreateModel",
                            Lifetime::class.java,
                            IProtocol::class.java)
                            .invoke(null, protocol.lifetime, protocol) as RdExtBase

            actualExt = protocol.getOrCreateExtension(extClass.kotlin) { extInstance }
        }

        // The exception is caught by handleMessage, which logs it, and no listener runs.
        if (actualExt.serializationHash != hash)
            error("Hash mismatch: expected hash $hash, actual ext hash was ${actualExt.serializationHash}")

        return actualExt to (extInstance === actualExt)
    }

    /**
     * Walks from the name toward the root and returns the first ancestor that matches. A name
     * nested below root.solutions.SolutionModel.abc yields abc.
     */
    private fun RName?.tryGetSolutionId(): String? {
        var rName = this

        while (rName != null) {
            val solutionId = rName.getAsSolutionId()
            if (solutionId != null)
                return solutionId
            rName = rName.parent
        }
        return null
    }

    // Matches names of the form <root>.solutions.<SolutionModel>.<solutionId>
    private fun RName.getAsSolutionId(): String? {
        val solutions = parent ?: return null
        val solutionModel = solutions.parent ?: return null
        val root = solutionModel.parent ?: return null

        // This requires root to be top-level, so only names exactly four levels deep match.
        if (root.parent != RName.empty)
            return null

        if (solutions.localName != "solutions")
            return null
        if (solutionModel.localName != SolutionModel::class.java.simpleName)
            return null
        return localName
    }

    /**
     * Subscribes the manager to solutions-map changes whenever the SolutionModel ext is created,
     * using that ext's lifetime.
     */
    private class SolutionModelListener(val manager: ProtocolExtListenerManagerBase) : RootExtListener<SolutionModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SolutionModel) {
            manager.adviseOnSolutionsMap(lifetime, model)
        }
    }

    companion object {
        /**
         * The logger category is ProtocolExtListenerManager, not this base class.
         */
        private val logger = Logger.getInstance(ProtocolExtListenerManager::class.java)

        /**
         * Example with all "." separators: r.x.[1].y gives the chain (.,y),(.,[1]),(.,x),(?,r).
         * The root is dropped, x gets an empty separator, and [1] is removed, which gives "x.y".
         * Entries named "$" are removed too. A name with only one level leaves an empty list, so
         * chain.last() throws.
         */
        private fun RName.toLocation(): String {
            val chain = this.toReversedChain()
            chain.removeLast()
            chain[chain.size - 1] = "" to chain.last().second
            chain.removeIf { it.second.startsWith("[") }
            chain.removeIf { it.second == "$" }
            return chain
                    .asReversed()
                    .joinToString("") { (sep, title) -> "$sep$title" }
        }

        private fun RName.removePrefix(prefix: RName): RName {
            val nameChain = this.toReversedChain()
            val prefixChain = prefix.toReversedChain()

            nameChain.removeLast()
            prefixChain.removeLast()

            while (nameChain.isNotEmpty() && prefixChain.isNotEmpty() && prefixChain.last() == nameChain.last()) {
                nameChain.removeLast()
                prefixChain.removeLast()
            }

            check(prefixChain.isEmpty()) {
                "$prefix is not a prefix of $this"
            }

            return nameChain.reversedChainToRName()
        }

        private fun findParent(protocol: Protocol, rdId: RdId): RdBindableBase? {
            // Given that we do deliver messages in background, it is possible that by the time we start to process
            // this message, some corresponding RD entities are already disposed, and in this case `rdId` doesn't
            // correspond to some RD entities anymore. This check checks for that condition and allows us to recover more nicely.
            return protocol.rdEntitiesRegistrar.tryGetDynamic(rdId) as? RdBindableBase
        }

        /**
         * Produces (separator, localName) pairs from leaf to root, excluding the RName.empty
         * sentinel that ends every chain.
         */
        private fun RName.toReversedChain(): MutableList<Pair<String, String>> {
            val list = mutableListOf<Pair<String, String>>()

            var last: RName? = this
            while (last != null && last != RName.empty) {
                list.add(last.separator to last.localName)
                last = last.parent
            }

            return list
        }

        private fun List<Pair<String, String>>.reversedChainToRName(): RName {
            var rName = RName.empty
            for ((sep, title) in asReversed()) {
                rName = rName.sub(title, sep)
            }
            return rName
        }
    }
}
