/*
 * Adds helpers to the IntelliJ Logger: a logger for a reified class, paired start and end messages
 * tied to a Lifetime through bracket at info, debug or trace level, and an action wrapper that
 * turns ordinary failures into a warning.
 */
package com.jetbrains.rd.platform.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.util.lifetime.Lifetime

import java.util.concurrent.CancellationException

inline fun <reified T : Any> getLogger(): Logger = Logger.getInstance(T::class.java)

fun Logger.infoBracket(lifetime: Lifetime, start: String, end: String) =   lifetime.bracket({ info(start) }, { info(end) })
fun Logger.debugBracket(lifetime: Lifetime, start: String, end: String) {
    if (isDebugEnabled) {
        lifetime.bracket({ debug(start) }, { debug(end) } )
    }
}
/**
 * The level is checked once at call time, and the message lambdas run only when trace is enabled,
 * so their strings are built only then.
 */
inline fun Logger.traceBracket(lifetime: Lifetime, crossinline lazyStart: () -> String, crossinline lazyEnd: () -> String) {
    if (isTraceEnabled) {
        lifetime.bracket({ trace(lazyStart()) }, { trace(lazyEnd()) } )
    }
}

/**
 * Cancellation exceptions are rethrown so cancellation still propagates, while any other Throwable
 * is logged and yields null, the same result as an action that returns null.
 */
inline fun <T> Logger.catchWarn(message: String? = null, action: () -> T): T? {
    try {
        return action.invoke()
    } catch (ex: ProcessCanceledException) {
        throw ex
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: Throwable) {
        warn(message, ex)
        return null
    }
}
