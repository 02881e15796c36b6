// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.net

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.ProxySelector

// Proxy settings (an application service)
class HttpConfigurable {
  @JvmField var USE_HTTP_PROXY = false
  @JvmField var PROXY_HOST: String? = null
  @JvmField var PROXY_PORT = 80
  @JvmField var PROXY_AUTHENTICATION = false
  var proxyLogin: String? = null
  var plainProxyPassword: String? = null

  companion object {
    @JvmStatic
    fun getInstance(): HttpConfigurable = ApplicationManager.getApplication().service()
  }
}

// Proxy selector and authenticator that follow HttpConfigurable
class JdkProxyProvider {
  val proxySelector: ProxySelector = object : ProxySelector() {
    // Every URI goes through the one set proxy; the platform's selector also honours its no-proxy
    // host list and PAC settings, which this stub ignores.
    override fun select(uri: java.net.URI): List<java.net.Proxy> {
      val settings = HttpConfigurable.getInstance()
      val host = settings.PROXY_HOST
      return if (settings.USE_HTTP_PROXY && host != null) ProxySelector.of(InetSocketAddress.createUnresolved(host, settings.PROXY_PORT)).select(uri)
      else listOf(java.net.Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: java.net.URI, sa: java.net.SocketAddress, ioe: java.io.IOException) {}
  }

  val authenticator: Authenticator = object : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? {
      val settings = HttpConfigurable.getInstance()
      if (requestorType != RequestorType.PROXY || !settings.PROXY_AUTHENTICATION) return null
      val login = settings.proxyLogin ?: return null
      return PasswordAuthentication(login, settings.plainProxyPassword.orEmpty().toCharArray())
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): JdkProxyProvider = ApplicationManager.getApplication().service()
  }
}
