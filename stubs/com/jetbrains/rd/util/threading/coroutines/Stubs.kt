// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchIn

// Cancelled when the lifetime ends
fun Lifetime.launch(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launchIn(block = block)
