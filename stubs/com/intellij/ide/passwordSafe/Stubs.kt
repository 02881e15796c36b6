// Stand-in of the host platform, written from this project's callers.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

// Credentials kept in memory
class PasswordSafe {
  /**
   * Credentials are kept only in memory and are lost when the process ends, unlike the platform's
   * PasswordSafe, which saves them in a credential store.
   */
  private val store = ConcurrentHashMap<CredentialAttributes, Credentials>()

  operator fun get(attributes: CredentialAttributes): Credentials? = store[attributes]

  operator fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) store.remove(attributes) else store[attributes] = credentials
  }

  fun setPassword(attributes: CredentialAttributes, password: String?) {
    set(attributes, password?.let { Credentials(attributes.userName, it) })
  }

  companion object {
    @JvmStatic
    val instance: PasswordSafe get() = ApplicationManager.getApplication().service()
  }
}
