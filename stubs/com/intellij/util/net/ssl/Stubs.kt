// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.net.ssl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import javax.net.ssl.SSLContext

class CertificateManager {
  val sslContext: SSLContext get() = SSLContext.getDefault()

  companion object {
    @JvmStatic
    fun getInstance(): CertificateManager = ApplicationManager.getApplication().service()
  }
}
