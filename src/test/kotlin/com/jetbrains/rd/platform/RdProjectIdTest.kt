/*
 * Tests how an rd project id is formed and looked up. getOrCreateRdProjectId joins a machine id
 * kept in Prefs and a per-project part with ':', stores the result, and toProject or
 * toProjectOrNull find the project again. It also covers finding a client's project session by id,
 * the remote-dev-host path where the second part comes from RdProjectIdSettings keyed by the
 * project directory, and RdConstants.clientIdContext. Every project opened through open is closed
 * after each test.
 */
package com.jetbrains.rd.platform

import com.intellij.codeWithMe.ClientId
import com.intellij.configurationStore.ProjectIdManager
import com.intellij.ide.Prefs
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.client.getProjectSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RdProjectIdTest {
  private val projectManager = ProjectManager.getInstance()
  /**
   * Holds every project opened through open, so tearDown closes it even when an assertion fails
   * midway.
   */
  private val opened = mutableListOf<ProjectImpl>()

  @AfterEach
  fun tearDown() {
    opened.forEach { projectManager.closeProject(it) }
  }

  private fun open(name: String) = projectManager.openProject(name).also { opened += it }

  @Test
  fun `project id joins the machine id kept in Prefs with the workspace id`() {
    val project = open("a")
    val id = project.getOrCreateRdProjectId()
    assertEquals("${Prefs.get("JetBrains.rd.machineId", null)}:${project.service<ProjectIdManager>().id}", id.value)
    // A second call returns the same instance, so the id is stored on the project and not rebuilt.
    assertSame(id, project.getOrCreateRdProjectId())
    assertSame(project, id.toProject())

    val other = open("b")
    val otherId = other.getOrCreateRdProjectId()
    // Both projects share the machine-id prefix but differ after ':'.
    assertEquals(id.value.substringBefore(':'), otherId.value.substringBefore(':'))
    assertNotEquals(id, otherId)

    val session = ClientAppSessionImpl(ClientId("guest"), ClientType.GUEST)
    session.openProjectSession(other)
    val projectSession = session.openProjectSession(project)
    // A new RdProjectId with the same value finds the session, so the lookup goes by value, not by
    // identity.
    assertSame(projectSession, session.getProjectSession(RdProjectId(id.value)))
    assertNull(session.getProjectSession(null))
    Disposer.dispose(session)
  }

  @Test
  fun `a missing or shared id finds no project`() {
    open("a").rdProjectId = RdProjectId("same")
    open("b").rdProjectId = RdProjectId("same")
    // Two projects with the same id make the lookup ambiguous, and toProjectOrNull gives null.
    assertNull(RdProjectId("same").toProjectOrNull())
    // For an unknown id, toProject throws ProcessCanceledException instead of returning null.
    assertThrows<ProcessCanceledException> { RdProjectId("none").toProject() }
    // Reading rdProjectId before one was created throws IllegalStateException.
    assertThrows<IllegalStateException> { open("c").rdProjectId }
  }

  @Test
  fun `a remote dev host without ProjectIdManager keys the id by the project path`() {
    // Cleared in finally, so later tests run without the remote-host path.
    System.setProperty("rd.remote.dev.host", "true")
    try {
      val (a, b) = listOf("a", "b").map { name ->
        open(name).apply {
          // Each project is marked as not having its component created and given the same early
          // directory, so both ids are keyed by that path.
          isComponentCreated = false
          putUserData(rdEarlyProjectDir, "/projects/shared")
        }
      }
      val id = a.getOrCreateRdProjectId()
      assertEquals(service<RdProjectIdSettings>().getOrCreateRdProjectId("/projects/shared"), id.value.substringAfter(':'))
      // Two projects with the same directory get equal ids.
      assertEquals(id, b.getOrCreateRdProjectId())
    }
    finally {
      System.clearProperty("rd.remote.dev.host")
    }
  }

  @Test
  fun `the ClientId context follows the thread's ClientId`() {
    val context = RdConstants.clientIdContext
    assertNull(context.value)
    // With no value set, the per-context value falls back to the local ClientId.
    assertEquals(ClientId.localId.value, context.getValueForPerContextEntity())
    // updateValue returns a closeable; closing it restores the earlier value, which is why the
    // value is null again after the block.
    context.updateValue("guest").use {
      assertEquals("guest", context.value)
      assertEquals("guest", context.getValueForPerContextEntity())
    }
    assertNull(context.value)
    // A fake local id for a frame is stored as the plain local id.
    context.updateValue(ClientId.fakeLocalId("frame").value).use { assertEquals(ClientId.localId.value, context.value) }
    context.updateValue(null).use { assertNull(context.value) }
  }
}
