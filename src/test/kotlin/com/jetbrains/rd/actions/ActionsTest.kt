/*
 * Tests how actions and their presentations become protocol models for a guest or owner session,
 * and how they come back. JUnit makes a fresh instance for each test, so the sessions, lifetime
 * and disposable are new every time, and tearDown ends them. The presentation test checks which
 * fields and client properties cross, that an icon equal to the template's comes back as the
 * template's own, and that a template keeps its own flags. The later tests cover permissions,
 * lookup by registered or customized id, dynamic ids tied to a lifetime, and filters.
 */
package com.jetbrains.rd.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutorActionStatus
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.core.permissions.Permission
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionsTest {
  private val disposable = Disposer.newDisposable()
  private val guest = ClientAppSessionImpl(ClientId("guest"), ClientType.GUEST)
  private val owner = ClientAppSessionImpl(ClientId("owner"), ClientType.LOCAL)
  private val lifetime = LifetimeDefinition()

  /**
   * Ending the lifetime invalidates the dynamic ids handed out under it. Disposing the disposable
   * unregisters every action and extension the test registered.
   */
  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    Disposer.dispose(disposable)
    Disposer.dispose(guest)
    Disposer.dispose(owner)
  }

  /**
   * Both pixels share one color, so argb[1] of the icon's model reads that color.
   */
  private fun icon(color: Color): Icon =
    ImageIcon(BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, color.rgb); setRGB(1, 0, color.rgb) })

  /**
   * Unregistration is tied to the test disposable, so ids do not survive into other tests.
   */
  private fun register(id: String, action: AnAction) {
    ActionManager.getInstance().registerAction(id, action)
    Disposer.register(disposable) { ActionManager.getInstance().unregisterAction(id) }
  }

  @Test
  fun `presentation round-trips through its model`() {
    val red = icon(Color.RED)
    val action = AnAction("_Run", "Runs", red)
    val source = action.templatePresentation.clone()
    source.text = "_Stop"
    source.isEnabled = false
    source.icon = icon(Color.BLUE)
    source.putClientProperty("status", ExecutorActionStatus.RUNNING)
    source.putClientProperty("count", 3)
    // Keys prefixed "internal." are neither sent nor cleared: the source's value stays behind and
    // the target's survives. The plain key "stale" is removed because the source lacks it.
    source.putClientProperty("internal.source", 1)
    val target = action.templatePresentation.clone()
    target.icon = null
    target.putClientProperty("internal.kept", true)
    target.putClientProperty("stale", "x")

    applyPresentationModel(action, target, source.toModel(action, guest))
    assertFalse(target.isEnabled)
    assertTrue(target.isVisible)
    assertFalse(target.isTemplate)
    // textWithMnemonic keeps the underscore, so the mnemonic travels along with the text.
    assertEquals("_Stop", target.textWithMnemonic)
    assertEquals("Runs", target.description)
    assertEquals(Color.BLUE.rgb, target.icon!!.toModel()!!.argb[1])
    assertEquals(ExecutorActionStatus.RUNNING, target.getClientProperty("status"))
    assertEquals(3, target.getClientProperty("count"))
    assertEquals(true, target.getClientProperty("internal.kept"))
    assertNull(target.getClientProperty("stale"))
    assertNull(target.getClientProperty("internal.source"))

    // an icon equal to the template's is sent as nothing and comes back as the template's
    applyPresentationModel(action, target, action.templatePresentation.clone().toModel(action, guest))
    assertSame(red, target.icon)

    // a template keeps its own enabled and template bits
    applyPresentationModel(action, action.templatePresentation, source.toModel(action, guest))
    assertTrue(action.templatePresentation.isEnabled)
    assertTrue(action.templatePresentation.isTemplate)
  }

  @Test
  fun `unsatisfied permissions disable the model`() {
    // Granted only to the owner, so the same presentation yields a disabled model for the guest
    // and an enabled one for the owner.
    val permission = object : Permission {
      override val id = "edit"
      override fun isGranted(session: ClientAppSession) = session === owner
    }
    val action = AnAction("Edit")
    val presentation = action.templatePresentation.clone()
    presentation.putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, listOf(permission))

    val model = presentation.toModel(action, guest)
    assertFalse(model.isEnabled())
    val target = action.templatePresentation.clone()
    applyPresentationModel(action, target, model)
    // The receiving side gets the unsatisfied permissions back by id, as a one-entry list.
    assertEquals(listOf("edit"), target.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)!!.map { it.id })

    val granted = presentation.toModel(action, owner)
    assertTrue(granted.isEnabled())
    // For a session that holds every permission, no permission list is sent at all.
    assertNull(granted.permissions)
  }

  @Test
  fun `actions become registration models and are found again`() {
    // Registered for this test only; the disposable removes it afterwards.
    ActionModelProvider.EP_NAME.point.registerExtension(DefaultActionModelProvider(), disposable)
    val registered = AnAction("Registered")
    register("test.Registered", registered)
    val model = registered.toBeModel(lifetime, guest) as ActionModel
    assertEquals("test.Registered", model.actionId)
    assertEquals("Registered", model.presentation.text)
    assertSame(registered, model.fromModel())

    // a customized copy stands for the action under the same id
    val customized = AnAction("Customized")
    register("test.Registered__customized", customized)
    assertSame(customized, model.fromModel())
    // In the other direction, the customized action is reported under the base id, without the
    // __customized suffix.
    assertEquals("test.Registered", customized.toBeModel(lifetime, guest)!!.actionId)

    val dynamic = AnAction("Dynamic")
    val first = LifetimeDefinition()
    // An unregistered action gets a generated id, and repeated calls under the same live lifetime
    // return that same id.
    val dynamicModel = dynamic.toBeModel(first, guest)!!
    assertEquals(dynamicModel.actionId, dynamic.toBeModel(first, guest)!!.actionId)
    assertSame(dynamic, dynamicModel.fromModel())
    first.terminate()
    // Once the lifetime ends, the old id no longer resolves, and a new call hands out a different
    // id.
    assertNull(dynamicModel.fromModel())
    assertNotEquals(dynamicModel.actionId, dynamic.toBeModel(lifetime, guest)!!.actionId)
  }

  @Test
  fun `filters remove or disable actions`() {
    ActionModelProvider.EP_NAME.point.registerExtension(DefaultActionModelProvider(), disposable)
    ActionFilterProvider.EP_NAME.point.registerExtension(object : ActionFilterProvider {
      override fun filter(session: ClientAppSession, actionId: String, action: AnAction) = when (actionId) {
        "test.Removed" -> ActionFilterResult.REMOVE
        "test.Disabled" -> ActionFilterResult.DISABLE
        else -> ActionFilterResult.OK
      }
    }, disposable)
    val removed = AnAction("Removed")
    register("test.Removed", removed)
    val disabled = AnAction("Disabled")
    register("test.Disabled", disabled)

    // REMOVE yields no model at all; DISABLE keeps the model and its id but sends it disabled.
    assertNull(removed.toBeModel(lifetime, guest))
    val model = disabled.toBeModel(lifetime, guest) as ActionModel
    assertFalse(model.presentation.isEnabled())
    assertEquals("test.Disabled", model.actionId)
  }
}
