/*
 * Holds coroutine helpers: a deprecated forwarder from Deferred to Promise, and a launcher that
 * runs a block on the EDT under the default modality state inside the lifetime's coroutine scope,
 * so the job is cancelled with that scope.
 */
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.rd.util.toPromise as platformToPromise
import com.jetbrains.rd.util.lifetime.Lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.concurrency.Promise

@Deprecated("Use platform method instead", ReplaceWith("toPromise", "com.intellij.openapi.rd.util"))
fun <T> Deferred<T>.toPromise(): Promise<T> = platformToPromise()


/**
 * When called on the EDT, UNDISPATCHED runs the block at once on the current thread until its
 * first suspension; otherwise DEFAULT queues it to the EDT dispatcher.
 */
fun launchOnEdtAndStartImmediatelyIfEdt(lifetime: Lifetime, block: suspend CoroutineScope.() -> Unit): Job {
  return lifetime.coroutineScope.launch(
    Dispatchers.EDT + ModalityState.defaultModalityState().asContextElement(),
    if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT,
    block
  )
}
