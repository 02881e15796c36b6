/*
 * Returns the first project session of this app session whose project's rdProjectId equals the
 * given id, or null when the id is null or nothing matches.
 */
package com.jetbrains.rd.platform.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.rdProjectId

fun ClientAppSession.getProjectSession(projectId: RdProjectId?) : ClientProjectSession? {
  if (projectId == null) return null
  return projectSessions.firstOrNull { it.project.rdProjectId == projectId }
}
