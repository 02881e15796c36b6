/*
 * Records whether a recovery action is running, as one volatile flag on an application service.
 * Blocking or suspending code marks its action with withFlag or withFlagSuspend, and any thread
 * can query the flag through isRecoveryInProgress.
 */
package com.jetbrains.rd.platform.internal

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.jetbrains.annotations.ApiStatus

@Service
@ApiStatus.Internal
class InsideRecoveryStatusService {
  @Volatile
  private var isInsideRecovery = false


  companion object {
    fun getInstance(): InsideRecoveryStatusService {
      return service()
    }

    fun <R> withFlag(action: () -> R): R {
      val wasInsideRecovery = getInstance().isInsideRecovery
      getInstance().isInsideRecovery = true
      try {
        return action()
      }
      finally {
        // Always restored, even when action throws; a nested call's exit leaves the outer one's
        // flag set.
        getInstance().isInsideRecovery = wasInsideRecovery
      }
    }

    fun isRecoveryInProgress(): Boolean = getInstance().isInsideRecovery

    /**
     * Same save-and-restore as withFlag, but the flag stays set across the action's suspension
     * points, where other coroutines can observe it.
     */
    suspend fun <R> withFlagSuspend(action: suspend () -> R): R {
      val wasInsideRecovery = getInstance().isInsideRecovery
      getInstance().isInsideRecovery = true
      try {
        return action()
      }
      finally {
        getInstance().isInsideRecovery = wasInsideRecovery
      }
    }
  }
}
