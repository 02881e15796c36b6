// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.util.Key

object EditorActionUtil {
  @JvmField
  val EDIT_COMMAND_GROUP: Key<*> = Key.create<Any>("EditGroup")

  @JvmField
  val DELETE_COMMAND_GROUP: Key<*> = Key.create<Any>("DeleteGroup")
}
