/*
 * Tests that ProtocolExtListenerManager runs listeners registered through extension points when rd
 * extensions are created on a protocol. Each descriptor names an endpoint and a listener class,
 * and only descriptors for the manager's endpoint "test" are used. Root extensions reach
 * RootExtListener and AppExtListener with the app session. Extensions under a Solution reach
 * ProjectExtListener only after startDeliveringMessages ties that solution to a project session.
 * Listeners write to the shared calls list, which tearDown clears along with the lifetime,
 * extensions and session.
 */
package com.jetbrains.rd.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.ExtCreationInfoEx
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IScheduler
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtocolExtListenerManagerTest {
    /**
     * Extension used as a root model; the expected strings show its location as P.RootModel.
     */
    class RootModel : RdExtBase() {
        companion object {
            @JvmStatic
            fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol) = RootModel()
        }
    }

    /**
     * Extension placed under a Solution; the project descriptor names it by class.
     */
    class SolExt : RdExtBase()

    class RootListener : RootExtListener<RootModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RootModel) {
            // The manager creates listeners from their class names, so they record into the
            // companion list instead of an instance field.
            calls += "root $session ${model.location}"
        }
    }

    class AppListener : AppExtListener {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: RdBindableBase?, ext: RdExtBase) {
            calls += "app $session ${ext.location}"
        }
    }

    class ProjectListener : ProjectExtListener {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, parent: RdBindableBase?, ext: RdExtBase) {
            calls += "project $session ${ext.location}"
        }
    }

    private val def = LifetimeDefinition()
    private val disposable = Disposer.newDisposable()
    private val appSession = ClientAppSessionImpl(ClientId("client"), ClientType.FRONTEND)
    private val projectSession = appSession.openProjectSession(ProjectImpl("project"))
    /**
     * Runs every queued action at once on the caller, so extension creation and listener calls
     * finish inside the test method.
     */
    private val protocol = Protocol("P", object : IScheduler {
        override val isActive = true
        override fun queue(action: () -> Unit) = action()
    }, def.lifetime)

    /**
     * Fills in the endpoint and listener class name and registers the descriptor; the disposable
     * unregisters it in tearDown.
     */
    private fun <T : BaseExtListenerDescriptor> register(name: ExtensionPointName<T>, descriptor: T, endpoint: String, listener: Class<*>) {
        descriptor.endpoint = endpoint
        descriptor.listener = listener.name
        name.point.registerExtension(descriptor, disposable)
    }

    /**
     * The "test" endpoint matches descriptors registered with "test" and ignores the others.
     */
    private fun manager() = ProtocolExtListenerManager(def.lifetime, appSession, protocol, "test")

    private fun solutionExtSetup(): Pair<ProtocolExtListenerManager, SolutionModel> {
        // The manager exists before SolutionModel is created, so it can observe that model.
        register(SolutionExtListenerDescriptor.EP_NAME, SolutionExtListenerDescriptor().apply { ext = SolExt::class.java.name }, "test", ProjectListener::class.java)
        return manager() to protocol.getOrCreateExtension(SolutionModel::class) { SolutionModel() }
    }

    @AfterEach
    fun tearDown() {
        // Terminating the lifetime stops the protocol first; calls is static, so it must be
        // cleared for the next test.
        def.terminate()
        Disposer.dispose(disposable)
        Disposer.dispose(appSession)
        calls.clear()
    }

    @Test
    fun `root ext reaches the app listeners of this endpoint only`() {
        register(RootExtListenerDescriptor.EP_NAME, RootExtListenerDescriptor(), "test", RootListener::class.java)
        register(ProtocolExtListenerDescriptor.EP_NAME, ProtocolExtListenerDescriptor().apply { ext = RootModel::class.java.name }, "test", AppListener::class.java)
        register(RootExtListenerDescriptor.EP_NAME, RootExtListenerDescriptor(), "other", RootListener::class.java)
        manager()
        protocol.getOrCreateExtension(RootModel::class) { RootModel() }
        // The listener for endpoint "other" does not run; sorting makes the check independent of
        // the order of the two listeners.
        assertEquals(listOf("app $appSession P.RootModel", "root $appSession P.RootModel"), calls.sorted())
    }

    @Test
    fun `solution ext reaches the project listener once delivery starts`() {
        val (manager, model) = solutionExtSetup()
        val solution = Solution().also { model.solutions["s"] = it }
        // The extension exists before delivery starts, and no listener has run yet.
        solution.getOrCreateExtension("SolExt", SolExt::class) { SolExt() }
        assertEquals(listOf<String>(), calls)
        // Starting delivery also reports extensions that already exist on the solution.
        manager.startDeliveringMessages(projectSession, solution)
        assertEquals(listOf("project $projectSession P.SolutionModel.solutions[s].SolExt"), calls)
    }

    @Test
    fun `nothing is delivered for a removed solution`() {
        val (manager, model) = solutionExtSetup()
        // Delivery starts for the first solution, which is then removed; a new solution under the
        // same key with a SolExt, and a second start for it, produce no call.
        manager.startDeliveringMessages(projectSession, Solution().also { model.solutions["s"] = it })
        model.solutions.remove("s")
        val again = Solution().also { model.solutions["s"] = it }
        again.getOrCreateExtension("SolExt", SolExt::class) { SolExt() }
        manager.startDeliveringMessages(projectSession, again)
        assertEquals(listOf<String>(), calls)
    }

    @Test
    fun `a hash mismatch or a missing parent runs no listener`() {
        register(RootExtListenerDescriptor.EP_NAME, RootExtListenerDescriptor(), "test", RootListener::class.java)
        manager()
        // Drops the calls caused by really creating the model, so only the fired events below are
        // checked.
        val location = protocol.getOrCreateExtension(RootModel::class) { RootModel() }.location
        calls.clear()
        // An event for a known location with a mismatching hash value runs no listener.
        protocol.extCreated.fire(ExtCreationInfoEx(ExtCreationInfo(location, null, 42), true))
        // A parent id that matches nothing runs no listener.
        protocol.extCreated.fire(ExtCreationInfoEx(ExtCreationInfo(location, RdId(-1), 0), true))
        assertEquals(listOf<String>(), calls)
    }

    companion object {
        /**
         * A static thread-safe list that every listener instance can append to.
         */
        val calls = CopyOnWriteArrayList<String>()
    }
}
