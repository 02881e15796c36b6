package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdEditorVersion

/**
 * The version of an editor before its first caret change. Callers compare with ===, so this one
 * instance marks a holder that was never incremented.
 */
val initialEditorVersion: RdEditorVersion = RdEditorVersion(0)

/**
 * Every caret state sent or received moves the version one up.
 */
class EditorVersionHolder(version: RdEditorVersion) {
  data class Versions(val old: RdEditorVersion, val new: RdEditorVersion)

  var version: RdEditorVersion = version
    private set

  // The state is ignored; every call moves the version up by one, so 0 gives Versions(0, 1).
  @Suppress("UNUSED_PARAMETER")
  fun incrementVersion(state: RdCaretState): Versions {
    val old = version
    // This is a new instance, so once incremented the version is never === initialEditorVersion
    // unless it is reset to that instance.
    version = RdEditorVersion(old.value + 1)
    return Versions(old, version)
  }

  // No order check is made.
  fun reset(v: RdEditorVersion) {
    version = v
  }
}
