package com.jetbrains.rd.ide.vfs

import com.intellij.openapi.util.Key

interface IProtocolVirtualFile {
  /**
   * The key is created once here, so every reader and writer uses the same Key instance.
   */
  companion object {
    /**
     * Set on a file whose text must not be read before the first text arrives from the other side.
     */
    val FORBID_TEXT_GET: Key<Boolean> = Key.create("IProtocolVirtualFile.FORBID_TEXT_GET")
  }
}
