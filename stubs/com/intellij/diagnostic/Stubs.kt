// Stand-in of the host platform, written from this project's callers.
package com.intellij.diagnostic

// Startup phases in order; the stand-in application reaches COMPONENTS_REGISTERED when it is created
enum class LoadingState {
  COMPONENTS_REGISTERED;

  val isOccurred: Boolean get() = ordinal <= reached

  companion object {
    @Volatile
    private var reached = -1

    @JvmStatic
    fun setCurrentState(state: LoadingState) {
      reached = maxOf(reached, state.ordinal)
    }
  }
}
