package com.jetbrains.rd.platform

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId

import java.util.concurrent.CancellationException

val rdEarlyProjectDir: Key<String> = Key.create("rd.early.project.dir")

private val rdProjectUniqueId: Key<RdProjectId> = Key.create("rd.project.uniqueId")

/**
 * Throws when no id was ever stored. Use getOrCreateRdProjectId where the id may still be missing.
 */
var Project.rdProjectId: RdProjectId
    get() = this.getUserData(rdProjectUniqueId) ?: error("rdProjectId must not be null. project: $this")
    set(value) = this.putUserData(rdProjectUniqueId, value)

/**
 * Reports a missing or ambiguous project as cancellation, so callers see it as cancelled work
 * rather than a plain failure.
 */
fun RdProjectId.toProject(): Project =
    toProjectOrNull() ?: throw ProcessCanceledException(CancellationException("Can not find opened project with id $this"))

/**
 * Returns the only open project carrying this id, or null if there is none or more than one.
 */
fun RdProjectId.toProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.singleOrNull {
    // Reads the key directly, because the rdProjectId getter would throw for open projects that
    // have no id.
    it.getUserData(rdProjectUniqueId) == this
}

/**
 * @return [RdProjectId] for specified [Project]. If it's an early model initialisation, project
 * may not have [ProjectIdManager], so we create random GUID in this case. Otherwise, we use [ProjectIdManager.getId]
 * within current machine (we consider current machine as a current user's environment and use [com.intellij.ide.Prefs])
 */
fun Project.getOrCreateRdProjectId(): RdProjectId =
  getUserData(rdProjectUniqueId) ?: RdProjectIdUtils.newUniqueProjectId(this).also { putUserData(rdProjectUniqueId, it) }
