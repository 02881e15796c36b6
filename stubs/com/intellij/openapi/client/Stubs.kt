// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType { LOCAL, FRONTEND, GUEST }

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

// Stand-in session of a client: ClientAppSessionImpl(clientId, type) then openProjectSession(project);
// end it with Disposer.dispose(session), which also disposes its project sessions
class ClientAppSessionImpl(
  override val clientId: ClientId,
  override val type: ClientType,
  override val name: String = clientId.value,
) : ComponentManagerImpl(), ClientAppSession {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  override val projectSessions: List<ClientProjectSession> get() = sessions.toList()

  // The session is disposed with this app session or when the project is closed
  fun openProjectSession(project: Project): ClientProjectSession {
    val session = ClientProjectSessionImpl(this, project)
    sessions += session
    Disposer.register(this, session)
    Disposer.register(project, Disposable { Disposer.dispose(session) })
    return session
  }

  internal fun removed(session: ClientProjectSession) {
    sessions -= session
  }

  override fun toString(): String = "ClientAppSession($name, $type)"
}

class ClientProjectSessionImpl internal constructor(
  override val appSession: ClientAppSessionImpl,
  override val project: Project,
) : ComponentManagerImpl(), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val type: ClientType get() = appSession.type
  override val name: String get() = appSession.name

  override fun dispose() {
    appSession.removed(this)
    super.dispose()
  }

  override fun toString(): String = "ClientProjectSession($name, $project)"
}
