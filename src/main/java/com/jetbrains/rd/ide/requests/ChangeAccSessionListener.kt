/*
 * Declares hooks run before and after a ChangeScope originated by a client session, published on
 * an application-level message bus topic.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
interface ChangeAccSessionListener {
  fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope)
  fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope)

  companion object {
    // Broadcasts only to direct child buses, and the true argument requests immediate delivery.
    @Topic.AppLevel
    val TOPIC = Topic(ChangeAccSessionListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN, true)
  }
}
