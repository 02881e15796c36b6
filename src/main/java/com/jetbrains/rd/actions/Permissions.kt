package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.platform.ide.core.permissions.Permission
import com.jetbrains.rd.ide.model.PermissionModel

// Permissions the presentation (or else the action's template) is marked with that the session is not granted; null when none
fun getPermissions(presentation: Presentation, session: ClientAppSession, action: AnAction?): List<Permission>? {
  // The presentation's own mark wins, even when it is empty; the template is read only when the
  // presentation has no mark.
  val marked = presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)
               ?: action?.templatePresentation?.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)
  // Granted permissions are dropped, and an empty remainder becomes null, so "all granted" and
  // "not marked" look the same to callers.
  return marked?.filterNot { it.isGranted(session) }?.takeIf { it.isNotEmpty() }
}

fun Permission.toModel(): PermissionModel = PermissionModel(id)

// It came as unsatisfied, so it is granted to no session here
fun PermissionModel.fromModel(): Permission = ReceivedPermission(id)

/**
 * A data class, so two received permissions with the same id are equal.
 */
private data class ReceivedPermission(override val id: String) : Permission {
  override fun isGranted(session: ClientAppSession): Boolean = false
}
