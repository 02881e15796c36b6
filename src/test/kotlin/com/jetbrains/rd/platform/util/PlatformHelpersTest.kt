/*
 * Tests small platform helpers: logger brackets that log once when called and once when a lifetime
 * ends, and catchWarn, which turns a failure into a warning and null but rethrows
 * ProcessCanceledException. It also covers launching a coroutine on the EDT that runs at once when
 * already there, turning a CompletableDeferred into a promise, and the recovery flag scoped by
 * InsideRecoveryStatusService.withFlag.
 */
package com.jetbrains.rd.platform.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.internal.InsideRecoveryStatusService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlatformHelpersTest {
  /**
   * Captures logger output from stderr and restores the original stream in finally, even if the
   * action throws.
   */
  private fun stderrOf(action: () -> Unit): String {
    val saved = System.err
    val out = ByteArrayOutputStream()
    System.setErr(PrintStream(out, true))
    try { action() } finally { System.setErr(saved) }
    return out.toString()
  }

  @Test
  fun `brackets log at the start and at the end of the lifetime, catchWarn turns failures into null`() {
    val logger = Logger.getInstance("PlatformHelpersTest")
    val lifetime = LifetimeDefinition()
    val opening = stderrOf {
      logger.infoBracket(lifetime, "opened", "closed")
      // Debug lines are not printed at the level in use, so opening holds only the info line.
      logger.debugBracket(lifetime, "debug opened", "debug closed")
    }
    val closing = stderrOf {
      // Terminating the lifetime prints the closing messages of both brackets.
      lifetime.terminate()
      // The exception is logged as a warning with the given text, and null is returned.
      assertNull(logger.catchWarn("failed") { error("boom") })
      assertEquals(1, logger.catchWarn { 1 })
    }
    assertEquals("[INFO] PlatformHelpersTest - opened", opening.trim())
    assertTrue(closing.startsWith("[INFO] PlatformHelpersTest - closed"), closing)
    assertTrue(closing.contains("[WARNING] PlatformHelpersTest - failed"), closing)
    // Cancellation passes through instead of being swallowed.
    assertThrows<ProcessCanceledException> { logger.catchWarn { throw ProcessCanceledException() } }
  }

  @Test
  fun `coroutines start at once on the EDT and promises carry results`() {
    val lifetime = LifetimeDefinition()
    // Inside invokeAndWait the code is already on the EDT, so the block has run before launch
    // returns.
    SwingUtilities.invokeAndWait {
      var ran = false
      launchOnEdtAndStartImmediatelyIfEdt(lifetime) { ran = true }
      assertTrue(ran)
    }
    var onEdt = false
    // Called off the EDT, the block is dispatched to the EDT, and join waits for it.
    runBlocking { launchOnEdtAndStartImmediatelyIfEdt(lifetime) { onEdt = SwingUtilities.isEventDispatchThread() }.join() }
    assertTrue(onEdt)
    lifetime.terminate()

    // An already completed deferred gives a promise that resolves at once.
    assertEquals(5, CompletableDeferred(5).toPromise().blockingGet(1, TimeUnit.SECONDS))
  }

  @Test
  fun `the recovery flag is set only inside withFlag`() {
    assertTrue(InsideRecoveryStatusService.withFlag { InsideRecoveryStatusService.isRecoveryInProgress() })
    // An exception inside withFlag propagates, and the next line shows the flag is reset
    // afterwards.
    assertThrows<IllegalStateException> { InsideRecoveryStatusService.withFlag { error("failed") } }
    assertFalse(InsideRecoveryStatusService.isRecoveryInProgress())
  }
}
