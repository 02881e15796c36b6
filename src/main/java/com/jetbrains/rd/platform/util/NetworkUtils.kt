package com.jetbrains.rd.platform.util

import com.intellij.diagnostic.LoadingState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.net.HttpConfigurable
import com.intellij.util.net.JdkProxyProvider
import com.intellij.util.net.ssl.CertificateManager

import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.Base64

import javax.net.ssl.SSLContext

/**
 * Network helpers: local addresses, MAC address and JDK HTTP clients configured with the IDE's
 * certificates and proxy settings.
 */
object NetworkUtils {
  private val LOG = Logger.getInstance(NetworkUtils::class.java)
  /**
   * On any failure the error is logged and an empty list is returned, so callers never see an
   * exception.
   */
  fun getSelfExternalAddresses(): List<InetAddress> {
    return try {
      NetworkInterface.getNetworkInterfaces()
        .toList()
        .flatMap { it.inetAddresses.toList() }
        .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        .map(::stripIPv6ZoneId)
        // Addresses are made unique and sorted by their textual representation.
        .distinctBy { it.hostAddress }
        .sortedBy { it.hostAddress }
    }
    catch (t: Throwable) {
      LOG.error("Cannot get list of local interfaces", t)
      emptyList()
    }
  }

  /**
   * Returns the first non-loopback interface whose hardware address passes isGoodAddress, or null
   * if there is none.
   */
  @Throws(SocketException::class)
  fun getMacAddress(): ByteArray? {
    val en = NetworkInterface.getNetworkInterfaces()
    if (en != null) {
      while (en.hasMoreElements()) {
        val ni = en.nextElement()
        if (ni.isLoopback) continue
        val address = ni.hardwareAddress
        if (isGoodAddress(address))
          return address
      }
    }
    return null
  }

  fun createHttpClientWithGoodDefaults(
    useProxyAuthenticator: Boolean = false,
    customizer: HttpClient.Builder.() -> Unit = { }
  ): HttpClient {
    val builder = HttpClient.newBuilder()

    // The IDE certificate manager is used only once an application exists and components are
    // registered.
    if (ApplicationManager.getApplication() != null && LoadingState.COMPONENTS_REGISTERED.isOccurred) {
      builder.sslContext(CertificateManager.getInstance().sslContext)
    }
    else {
      // Without a loaded application, use a TLSv1.2 context with the default key and trust managers.
      builder.sslContext(SSLContext.getInstance("TLSv1.2").also { it.init(null, null, null) })
    }

    val proxyProvider = JdkProxyProvider.getInstance()
    builder.proxy(proxyProvider.proxySelector)

    // Proxy credentials are supplied only on request, because the authenticator could otherwise
    // answer a server challenge too.
    if (useProxyAuthenticator) {
      builder.authenticator(proxyProvider.authenticator)
    }

    // The customizer runs last, so it can override the SSL context, proxy or authenticator set
    // above.
    builder.customizer()

    return builder.build()
  }

  /**
   * Creates a WebSocket builder with the given headers. When an `Authorization` header is present, the proxy
   * authenticator is not used; proxy credentials from the [HttpConfigurable] settings are sent
   * as a `Proxy-Authorization` header instead.
   */
  fun createWebSocketBuilderWithRequiredHeaders(headers: Map<String, String> = emptyMap()): WebSocket.Builder {
    // With an explicit Authorization header, the authenticator stays off so it cannot handle that
    // header's challenges.
    val useProxyAuthenticator = "Authorization" !in headers
    val builder = createHttpClientWithGoodDefaults(useProxyAuthenticator).newWebSocketBuilder()
    headers.forEach { (headerName, headerValue) -> builder.header(headerName, headerValue) }

    with (HttpConfigurable.getInstance()) {
      // Basic proxy auth, for example "user:pw" becomes "Basic dXNlcjpwdw==". It is sent only when
      // both login and password are set.
      if (!useProxyAuthenticator && USE_HTTP_PROXY && PROXY_AUTHENTICATION) {
        proxyLogin?.let { login ->
          plainProxyPassword?.let { password ->
            val base64AuthData = "$login:$password"
              .encodeToByteArray()
              .toBase64()
              .toString(Charsets.ISO_8859_1)
            builder.header("Proxy-Authorization", "Basic $base64AuthData")
          }
        }
      }
    }
    return builder
  }

  private fun ByteArray.toBase64(): ByteArray {
    return Base64.getEncoder().encode(this)
  }

  /**
   * Replaces an IPv6 address carrying a zone id with the same address without it.
   */
  private fun stripIPv6ZoneId(addr: InetAddress): InetAddress {
    // A zone id shows up as a '%' suffix in the textual form; rebuilding from the raw bytes drops
    // it, so the same address seen on several interfaces collapses under distinctBy.
    if (addr is Inet6Address && addr.hostAddress.contains('%')) {
      LOG.info("Stripping zone id from $addr (scope id ${addr.scopeId})")
      return InetAddress.getByAddress(addr.address)
    }
    return addr
  }

  /**
   * Accepts only 6-byte addresses that are not all zero.
   */
  private fun isGoodAddress(address: ByteArray?): Boolean {
    return address != null && address.size == 6 && address.any { byte -> byte != 0.toByte() }
  }
}
