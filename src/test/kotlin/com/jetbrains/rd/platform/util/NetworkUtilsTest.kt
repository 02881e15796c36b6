/*
 * Tests that NetworkUtils builds WebSocket and HTTP clients that follow the IDE proxy settings.
 * HttpConfigurable points at a loopback server socket with authentication for login "user".
 * tunnelRequest captures the header block of the CONNECT request the client sends there. The tests
 * check that Proxy-Authorization is sent only when a password is set, and check the HTTP client's
 * SSL context and proxy selector.
 */
package com.jetbrains.rd.platform.util

import com.intellij.util.net.HttpConfigurable
import com.intellij.util.net.ssl.CertificateManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkUtilsTest {
  // A proxy on this machine that only records the request the client opens the tunnel with
  private val proxy = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  private val settings = HttpConfigurable.getInstance()

  /**
   * Runs for each test instance, so each test starts with the shared settings pointing at its own
   * socket; port 0 lets the system pick a free port, which is read back with localPort.
   */
  init {
    // the JDK drops a Basic Proxy-Authorization header on tunnels unless this is cleared
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "")
    settings.USE_HTTP_PROXY = true
    settings.PROXY_HOST = proxy.inetAddress.hostAddress
    settings.PROXY_PORT = proxy.localPort
    settings.PROXY_AUTHENTICATION = true
    settings.proxyLogin = "user"
  }

  @AfterEach
  fun tearDown() {
    proxy.close()
    // The settings object is shared, so turning the proxy off keeps later code from routing
    // through the closed socket.
    settings.USE_HTTP_PROXY = false
  }

  private fun tunnelRequest(headers: Map<String, String>): String {
    // Accepts one connection on another thread and reads lines up to the blank line that ends HTTP
    // headers; no reply is sent, so only the request is seen.
    val request = CompletableFuture.supplyAsync {
      proxy.accept().use { socket ->
        BufferedReader(InputStreamReader(socket.getInputStream())).lineSequence().takeWhile { it.isNotEmpty() }.joinToString("\n")
      }
    }
    // The connection attempt is not awaited; the test waits on the proxy side for up to 10
    // seconds, so a client that never connects fails by timeout.
    NetworkUtils.createWebSocketBuilderWithRequiredHeaders(headers).buildAsync(URI("ws://backend.test/"), object : WebSocket.Listener {})
    return request.get(10, TimeUnit.SECONDS)
  }

  @Test
  fun `the WebSocket builder sends proxy credentials with an Authorization header`() {
    settings.plainProxyPassword = "pw"
    val request = tunnelRequest(mapOf("Authorization" to "Bearer token"))
    // A ws URI without a port tunnels to port 80.
    assertTrue(request.startsWith("CONNECT backend.test:80"), request)
    // The header must carry the fixed Basic credential expected for the configured login and
    // password.
    assertTrue(request.contains("Proxy-Authorization: Basic dXNlcjpwdw=="), request)

    val client = NetworkUtils.createHttpClientWithGoodDefaults()
    assertSame(CertificateManager.getInstance().sslContext, client.sslContext())
    // For an http URI, the client's proxy selector returns the configured proxy port.
    assertEquals(proxy.localPort, (client.proxy().get().select(URI("http://backend.test/"))[0].address() as java.net.InetSocketAddress).port)
  }

  @Test
  fun `no proxy header without a password`() {
    // Authentication is still on and an Authorization header is passed, but without a password no
    // proxy header is sent.
    settings.plainProxyPassword = null
    assertFalse(tunnelRequest(mapOf("Authorization" to "Bearer token")).contains("Proxy-Authorization"))
  }
}
