/*
 * Groups changes into nested sessions and turns each session into an RdPatch that goes to the
 * sender when its last token finishes. The engine keeps a stack of sessions, and each session
 * keeps its own stack of tokens. Creating a token pushes it onto its session. The first token also
 * pushes the session onto the engine and publishes a prologue on the message bus. When the last
 * token is popped, the session publishes an epilogue, leaves the engine stack, sends its patch if
 * that token asked for it, and completes its deferred. hasActivePatchFlow tracks whether any
 * session is open.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import java.util.ArrayDeque
import java.util.Stack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class RdPatchEngine(val clientSession: ClientAppSession, private val sender: (RdPatch) -> Unit) : PatchEngine {
  private val logger = Logger.getInstance("${RdPatchEngine::class.java.name}#${clientSession.name}")
  /**
   * addFirst, peek and removeFirst all work on the head, so the head is always the innermost, most
   * recently pushed session.
   */
  private val sessionStack = ArrayDeque<ChangeAccumulatingSession>()

  val currentSession: ChangeAccumulatingSession? get() = sessionStack.peek()

  override val currentChangeScope: ChangeScope get() = currentSession?.changeScope ?: error("No active accumulating session. You can open it using openAccumulatingSession, or better to use usingAccumulatingSession or recordChanges")

  /**
   * This is evaluated at construction, while the stack is still empty, so it starts as false.
   */
  private val hasActivePatchFlow = MutableStateFlow(currentSession != null)

  private fun pushSession(accumulatingSession: ChangeAccumulatingSession) {
    sessionStack.addFirst(accumulatingSession)
    if (logger.isTraceEnabled)
      logger.trace("Pushed accumulating session $accumulatingSession. Session count is ${sessionStack.size}")
    // tryEmit on a MutableStateFlow never fails, so the flag matches the stack after every push
    // and pop.
    hasActivePatchFlow.tryEmit(sessionStack.isNotEmpty())
  }

  private fun popSession(accumulatingSession: ChangeAccumulatingSession) {
    // Only the head is removed; a mismatch is logged but the removed session is not put back.
    val removed = sessionStack.removeFirst()
    if (logger.isTraceEnabled)
      logger.trace("Popped accumulating session $accumulatingSession. Session count is ${sessionStack.size}")

    if (removed != accumulatingSession)
      logger.error("Removed session doesn't match")

    hasActivePatchFlow.tryEmit(sessionStack.isNotEmpty())
  }

  override val hasActivePatch: Boolean
    get() = hasActivePatchFlow.value

  override val lastNonTransparentChange: RdPatchItem?
    get() = currentSession?.changeScope?.lastNonTransparentChange

  override fun softAssertThereIsNoActivePatch(message: String) {
    val currentSession = currentSession ?: return
    // This reports only when the innermost session still holds a token.
    val token = currentSession.peekToken() ?: return
    logger.error("$message. Active token: $token")
  }

  @Deprecated("Avoid of using this method. To preserve event ordering consider migration of your feature to the request-response model.")
  override suspend fun awaitNoPatches() {
    // Suspends until a pop leaves the session stack empty, or returns at once if it already is.
    hasActivePatchFlow.first { !it }
  }

  private fun sendPatch(patch: RdPatch) { sender(patch) }

  override fun openAccumulatingSession(sendOnClose: Boolean, description: String, changeOriginator: ClientSession?): ChangeAccumulatingSessionToken {
    val originator = changeOriginator ?: clientSession

    // A nested open reuses the current session with a token whose sendOnClose is true. Only the
    // token that empties the stack decides about sending, and that is the first one pushed.
    // Example: an outer token opened with false and an inner one with true. When the inner token
    // finishes, one token is left and nothing is sent. When the outer token finishes, its false
    // flag means nothing is sent.
    return currentSession?.let {
      if (!sendOnClose)
        logger.error("RecordChanges is executed under another accumulation session. This leads to capturing and sending the same patch multiple times.")
      ChangeAccumulatingSessionToken(it, description, true, originator)
    } ?: ChangeAccumulatingSessionToken(ChangeAccumulatingSession(originator), description, sendOnClose, originator)
  }

  override fun closeCurrentSession(description: String) {
    val session = currentSession
    if (session == null) {
      logger.error("Attempt to close nonexistent session: $description")
      return
    }

    // Only the innermost token of the innermost session is finished.
    val token = session.peekToken()

    if (token == null) {
      logger.error("No token for accumulating session")
      return
    }

    token.finish()
  }

  inner class ChangeAccumulatingSession(private val originator: ClientSession) {
    /**
     * The builder flag is true for every originator whose type is not FRONTEND.
     */
    private val builder = PatchBuilder(originator.type != ClientType.FRONTEND)
    private val tokens = Stack<ChangeAccumulatingSessionToken>()
    private val completed = CompletableDeferred<Unit>()

    val changeScope: ChangeScope = builder

    fun buildPatchAndClear() = builder.buildPatchAndClear()

    private fun send() {
      val patchToSend = buildPatchAndClear()
      sendPatch(patchToSend)
    }

    internal fun pushToken(token: ChangeAccumulatingSessionToken) {
      if (tokens.isEmpty()) {
        pushSession(this)
        application.messageBus.syncPublisher(ChangeAccSessionListener.TOPIC).changeScopePrologue(originator, changeScope)
      }

      tokens.push(token)

      if (logger.isTraceEnabled)
        logger.trace("Pushed token $token into accumulating session of ${originator.name}. Tokens count now is ${tokens.size}")
    }

    internal fun popToken(token: ChangeAccumulatingSessionToken?) {
      // Stack.pop throws on an empty stack. A null token skips the order check.
      val pop = tokens.pop()

      if (token != null && pop != token) {
        logger.error("Inconsistent token disposal order: on stack token $pop, disposing token $token. Whole session originator is ${originator.name}")
      }

      if (logger.isTraceEnabled)
        logger.trace("Popped token $pop from accumulating session of ${originator.name}. Tokens count now is ${tokens.size}")

      // The epilogue is published before the session is popped, so it still counts as active. The
      // patch is sent before completed is resolved, so anyone awaiting completion resumes after
      // the send.
      if (tokens.isEmpty()) {
        application.messageBus.syncPublisher(ChangeAccSessionListener.TOPIC).changeScopeEpilogue(originator, changeScope)
        popSession(this)
        if (pop.sendOnClose) {
          if (logger.isTraceEnabled)
            logger.trace("Token of $pop acquired to send patch on close. Sending the patch due to empty stack.")
          send()
        }
        completed.complete(Unit)
      }
    }

    /**
     * Stack.peek throws when the stack is empty, so an empty stack yields null instead.
     */
    internal fun peekToken() = if (tokens.isEmpty()) null else tokens.peek()

    suspend fun awaitCompleted() { completed.await() }

    override fun toString(): String = originator.name
  }

  inner class ChangeAccumulatingSessionToken(val session: ChangeAccumulatingSession, internal val description: String, internal val sendOnClose: Boolean, private val originator: ClientSession) : AccessToken() {
    /**
     * The stack is captured only if trace logging is on when the token is built, and only then
     * does it appear in toString.
     */
    private val creationStack = if (logger.isTraceEnabled) Throwable("Creation stack") else null

    init {
      // Constructing a token registers it at once, so every token needs a matching finish before
      // its session can close.
      session.pushToken(this)
    }

    override fun finish() {
      session.popToken(this)
    }

    override fun toString(): String {
      return "[${originator.name}:$description]" + if (creationStack != null) "\n${creationStack.stackTraceToString()}" else ""
    }
  }
}
