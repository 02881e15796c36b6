// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.concurrency.annotations

// The annotated code runs on the event dispatch thread
annotation class RequiresEdt
