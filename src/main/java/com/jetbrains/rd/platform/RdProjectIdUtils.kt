/*
 * Builds a project's RdProjectId as "<machine id>:<project part>". The machine id is a UUID
 * created once and then kept in Prefs. The project part comes from ProjectIdManager when the
 * project's components exist and the manager yields an id. Otherwise a remote dev host falls back
 * to an id stored per project path in RdProjectIdSettings, and other hosts use a fresh random
 * UUID.
 */
package com.jetbrains.rd.platform

import com.intellij.configurationStore.ProjectIdManager
import com.intellij.ide.Prefs
import com.intellij.idea.AppMode
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectEx
import com.intellij.util.getApplication
import com.intellij.util.PlatformUtils
import com.jetbrains.rd.ide.model.RdProjectId

import java.util.UUID

internal object RdProjectIdUtils {

  private val logger: Logger = logger<RdProjectIdUtils>()

  private const val RD_MACHINE_ID_KEY = "JetBrains.rd.machineId"

  fun newUniqueProjectId(project: Project): RdProjectId {
    val rdMachineId = getOrCreateMachineId()
    val projectId = getProjectWorkspaceId(project)
    // Example: machine id M and workspace id W give "M:W".
    return RdProjectId("$rdMachineId:$projectId")
  }

  private fun getProjectWorkspaceId(project: Project): String {
    // True only for a ProjectEx whose components are not yet created; any other Project type is
    // treated as initialized and asked for the service.
    val isPreInit = (project as? ProjectEx)?.isComponentCreated == false
    val manager = if (isPreInit) null else project.getService(ProjectIdManager::class.java)
    if (manager == null) {
      if (AppMode.isRemoteDevHost()) {
        logger.info("Failed to get ProjectIdManager, switching to the \"emergency project id\"")
        return getEmergencyProjectId(project)
      }
      else {
        // This may fire on product setups without ProjectIdManager by default or anyone initializing early
        // model for a new project, before ProjectIdManager is available.
        logger.debug("ProjectIdManager is not available yet, using random project id. IDE: ${PlatformUtils.getPlatformPrefix()}")
        // This id is not stored, so each call returns a different one; it stays fixed for the
        // session only because the caller caches the result in the project's user data.
        return UUID.randomUUID().toString()
      }
    }
    val id = manager.id
    // A null id from the manager takes the emergency path in every app mode, not just on a remote
    // dev host.
    if (id == null) {
      logger.error("`ProjectIdManager.id` is null, switching to the \"emergency project id\"")
      return getEmergencyProjectId(project)
    }
    return id
  }

  private fun getEmergencyProjectId(project: Project): String {
    val projectPath = project.getUserData(rdEarlyProjectDir)
    // Without a path nothing can be keyed for persistence, so a random UUID is returned and will
    // differ on the next start.
    if (projectPath == null) {
      logger.error("Failed to get project path from `rdEarlyProjectDir` user data. " +
                   "Product info: ${PlatformUtils.getPlatformPrefix()}. " +
                   "To support persisting of project settings in remote development for your product, " +
                   "put `projectPath` into `Project` user data before `SolutionInitializer.initSolution`.")
      return UUID.randomUUID().toString()
    }
    val projectIdSettings = getApplication().service<RdProjectIdSettings>()
    return projectIdSettings.getOrCreateRdProjectId(projectPath)
  }

  private fun getOrCreateMachineId(): String {
    // Created on the first call and read back afterwards, so every project id built on this
    // machine shares the same prefix.
    val existingId = Prefs.get(RD_MACHINE_ID_KEY, null)
    if (existingId != null) return existingId
    val newMachineId = UUID.randomUUID().toString()
    Prefs.put(RD_MACHINE_ID_KEY, newMachineId)
    return newMachineId
  }

}
