// Stand-in of the host platform, written from this project's callers.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null)

data class Credentials(val userName: String?, val password: String?) {
  val passwordAsString: String? get() = password
}

fun generateServiceName(subsystem: String, key: String): String = "$subsystem: $key"
