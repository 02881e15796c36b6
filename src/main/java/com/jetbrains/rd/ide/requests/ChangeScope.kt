package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

/**
 * Collects the changes of one accumulating session with the item versions they expect and update.
 */
interface ChangeScope {
  val lastNonTransparentChange: RdPatchItem?

  fun pushExpected(version: RdPatchItemVersion)
  /**
   * In the tests, expected holds a version before the edit (v0) and updated holds the version
   * after it (v1).
   */
  fun pushUpdated(version: RdPatchItemVersion)
  fun pushChange(change: RdPatchItem)
}
