// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.progress

class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
