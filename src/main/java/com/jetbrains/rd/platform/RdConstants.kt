/*
 * Holds shared constants, chiefly an RdContext that carries the current thread's ClientId as a
 * string. Reading takes the value from the thread. Setting installs a thread context holding the
 * matching ClientId and returns a token that ends it.
 */
package com.jetbrains.rd.platform

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdContextElement
import com.intellij.codeWithMe.getCurrentThreadClientId
import com.intellij.concurrency.ThreadContext
import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.framework.RdContext

object RdConstants {
  private val logger: Logger = logger<RdConstants>()

  val fakeFrameForActionExecutorId = "!!FakeFrameForActionExecutor!!"

  val clientIdContext: RdContext<String?> = object : RdContext<String?>("ClientId", true, DelegatedStringMarshaller()) {
    override fun getValue(): String? = getCurrentThreadClientId()?.value

    override fun updateValue(newValue: String?): AutoCloseable {
      // A fake local id string maps to ClientId.localId, any other non-null string is wrapped in a
      // new ClientId, and null yields no ClientId at all.
      val clientIdToSet: ClientId? = if (newValue != null && ClientId.isFakeLocalId(newValue)) {
        ClientId.localId
      } else newValue?.let { ClientId(it) }

      // With no ClientId nothing is installed and the empty token comes back, so callers can close
      // the result either way; otherwise the current context plus the ClientId element is
      // installed.
      return clientIdToSet?.let { ThreadContext.installThreadContext(ThreadContext.currentThreadContext() + ClientIdContextElement(it), true) }
             ?: AccessToken.EMPTY_ACCESS_TOKEN
    }

    // Never returns null: a missing value falls back to localId's value, logged as a warning, or
    // as an error when trace logging is on.
    override fun getValueForPerContextEntity(): String {
      value?.let { return it }
      if (!logger.isTraceEnabled) {
        logger.warn("An attempt to use null ClientId context value for per context entity. Returning 'localId.value'. Enable Trace category to investigate stack traces")
      }
      else {
        logger.error("An attempt to use null ClientId context value for per context entity. Returning 'localId.value'")
      }

      return ClientId.localId.value
    }
  }

  /**
   * Matches any single < > & " ' / or backslash; the doubled escapes leave one backslash inside
   * the character class.
   */
  val notAllowedNameCharactersRegex = "[<>&\"'/\\\\]".toRegex()
}
