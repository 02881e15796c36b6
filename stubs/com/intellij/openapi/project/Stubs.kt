// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ex.ProjectEx
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager {
  val name: String
}

// Stand-in project: open one with ProjectManager.getInstance().openProject(name)
class ProjectImpl(override val name: String) : ComponentManagerImpl(), ProjectEx {
  override var isComponentCreated: Boolean = true

  override fun toString(): String = "Project($name)"
}

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  // Stand-in way to open and close projects; closing disposes the project
  fun openProject(name: String): ProjectImpl = ProjectImpl(name).also { projects += it }

  fun closeProject(project: Project) {
    projects -= project
    Disposer.dispose(project)
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = ApplicationManager.getApplication().service()
  }
}
