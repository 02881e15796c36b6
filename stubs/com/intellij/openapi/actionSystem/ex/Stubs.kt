// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key
import com.intellij.platform.ide.core.permissions.Permission

// An action that shows its own component
interface CustomComponentAction

object ActionUtil {
  @JvmField
  val COMPONENT_PROVIDER: Key<CustomComponentAction> = Key.create("customComponentProvider")

  @JvmField
  val UNSATISFIED_PERMISSIONS: Key<List<Permission>> = Key.create("unsatisfiedPermissions")
}
