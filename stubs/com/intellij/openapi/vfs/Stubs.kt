// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase

// A plain in-memory file.
open class VirtualFile(val name: String, val path: String = name) : UserDataHolderBase() {
  override fun toString(): String = "VirtualFile: $path"
}
