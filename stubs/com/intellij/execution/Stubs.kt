// Stand-in of the host platform, written from this project's callers.
package com.intellij.execution

abstract class Executor {
  companion object {
    private const val MAX_NAME_LENGTH = 80

    // Names past MAX_NAME_LENGTH are cut and end with an ellipsis
    @JvmStatic
    fun shortenNameIfNeeded(name: String): String =
      if (name.length <= MAX_NAME_LENGTH) name else name.take(MAX_NAME_LENGTH - 1) + "\u2026"
  }
}

// Entries travel by ordinal: keep their order
enum class ExecutorActionStatus { NORMAL, LOADING, RUNNING }
