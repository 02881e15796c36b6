// Stand-in of the host platform, written from this project's callers.
package com.intellij.codeWithMe

import com.intellij.concurrency.ThreadContext
import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  override fun toString(): String = value

  companion object {
    private const val FAKE_LOCAL_PREFIX = "FakeLocal:"

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    // A fake local id stands for the local client under another value
    @JvmStatic
    fun fakeLocalId(name: String): ClientId = ClientId(FAKE_LOCAL_PREFIX + name)

    @JvmStatic
    fun isFakeLocalId(value: String): Boolean = value.startsWith(FAKE_LOCAL_PREFIX)

    // The id of the thread context, the local id when none is set
    @JvmStatic
    val current: ClientId get() = currentOrNull ?: localId

    @JvmStatic
    val currentOrNull: ClientId? get() = getCurrentThreadClientId()

    // Runs the action with clientId in the thread context, restoring the previous context after
    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T {
      if (clientId == null) return action()
      return ThreadContext.installThreadContext(ThreadContext.currentThreadContext() + ClientIdContextElement(clientId), true).use { action() }
    }
  }
}

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(ClientIdContextElement) {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>

  override fun toString(): String = "ClientIdContextElement($clientId)"
}

fun getCurrentThreadClientId(): ClientId? = ThreadContext.currentThreadContext()[ClientIdContextElement]?.clientId

// Reports an error when the current client id is not the expected one
fun assertClientIdConsistency(clientId: ClientId, message: String) {
  val current = ClientId.current
  if (current != clientId) Logger.getInstance("#com.intellij.codeWithMe.ClientId").error("$message Current: $current")
}
