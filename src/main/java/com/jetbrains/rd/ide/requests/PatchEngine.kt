package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.RdPatchItem

/**
 * Gathers the changes made inside accumulating sessions into patches.
 */
interface PatchEngine {
  /**
   * Changes pushed here go into the patch of the accumulating session that is open.
   */
  val currentChangeScope: ChangeScope
  val hasActivePatch: Boolean
  val lastNonTransparentChange: RdPatchItem?

  fun softAssertThereIsNoActivePatch(message: String)

  @Deprecated("Avoid of using this method. To preserve event ordering consider migration of your feature to the request-response model.")
  suspend fun awaitNoPatches()

  /**
   * The patch is sent when the outermost token is finished, if that token was opened with [flushAfterEnd].
   */
  fun openAccumulatingSession(flushAfterEnd: Boolean, description: String, changeOriginator: ClientSession? = null): RdPatchEngine.ChangeAccumulatingSessionToken

  fun closeCurrentSession(description: String)
}
