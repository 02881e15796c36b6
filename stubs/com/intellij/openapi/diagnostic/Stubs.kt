// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.diagnostic

import java.util.concurrent.ConcurrentHashMap

enum class LogLevel { OFF, ERROR, WARNING, INFO, DEBUG, TRACE }

// One logger per category; enabled messages go to stderr. Trace and debug are off unless setLevel enables them.
class Logger private constructor(private val category: String) {
  @Volatile
  private var level = LogLevel.INFO

  fun setLevel(level: LogLevel) {
    this.level = level
  }

  val isTraceEnabled: Boolean get() = level >= LogLevel.TRACE
  val isDebugEnabled: Boolean get() = level >= LogLevel.DEBUG

  fun trace(message: String?) = log(LogLevel.TRACE, message, null)
  fun debug(message: String?, t: Throwable? = null) = log(LogLevel.DEBUG, message, t)
  fun info(message: String?, t: Throwable? = null) = log(LogLevel.INFO, message, t)
  fun warn(message: String?, t: Throwable? = null) = log(LogLevel.WARNING, message, t)
  fun error(message: String?, t: Throwable? = null) = log(LogLevel.ERROR, message, t)
  fun error(t: Throwable) = log(LogLevel.ERROR, t.message, t)

  // Reports an error when value is false and gives value back
  fun assertTrue(value: Boolean, message: Any? = null): Boolean {
    if (!value) error("Assertion failed" + (message?.let { ": $it" } ?: ""))
    return value
  }

  private fun log(messageLevel: LogLevel, message: String?, t: Throwable?) {
    if (messageLevel > level) return
    System.err.println("[$messageLevel] $category - $message")
    t?.printStackTrace()
  }

  companion object {
    private val loggers = ConcurrentHashMap<String, Logger>()

    @JvmStatic
    fun getInstance(category: String): Logger = loggers.computeIfAbsent(category) { Logger(it) }

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}
