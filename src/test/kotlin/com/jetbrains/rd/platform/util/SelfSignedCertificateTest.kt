/*
 * Tests SelfSignedCertificate. generateNewCertificate makes a self-signed authority when no issuer
 * is given, or an end entity signed by the given issuer certificate and key, and returns it with a
 * keystore, entry alias and fingerprint. permanentCertificateData loads the certificate from the
 * keystore file under the config path, using the stored keystore password. The init block points
 * that path at a temporary folder.
 */
package com.jetbrains.rd.platform.util

import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.x500.X500Name
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class SelfSignedCertificateTest {
  init {
    // Read once, when SelfSignedCertificate is first used: keep the certificate in the config folder
    System.setProperty("codeWithMe.memory.only.certificate", "false")
    // The keystore file is written under a new temporary folder instead of an existing config
    // folder.
    System.setProperty("rd.config.path", Files.createTempDirectory("rd-config").toString())
  }

  @Test
  fun `a certificate is a self-signed authority, or an end entity under its issuer`() {
    val password = "secret".toCharArray()
    val ca = SelfSignedCertificate.generateNewCertificate(password, X500Name("CN=ca"), null, null, 1)
    assertEquals(ca.certificate.subjectX500Principal, ca.certificate.issuerX500Principal)
    // X509Certificate gives -1 for basicConstraints when the certificate is not an authority.
    assertNotEquals(-1, ca.certificate.basicConstraints)
    // verify throws unless the certificate is signed by its own key.
    ca.certificate.verify(ca.certificate.publicKey)

    val caKey = ca.keyStore.getKey(ca.keyEntryAlias, password) as PrivateKey
    val leaf = SelfSignedCertificate.generateNewCertificate(password, X500Name("CN=leaf"), ca.certificate, caKey, 1)
    assertEquals(ca.certificate.subjectX500Principal, leaf.certificate.issuerX500Principal)
    // The leaf's signature checks out against the authority's public key.
    leaf.certificate.verify(ca.certificate.publicKey)
    assertEquals(-1, leaf.certificate.basicConstraints)
    val chain = leaf.keyStore.getCertificateChain(leaf.keyEntryAlias)
    // The keystore chain lists the leaf first and then its issuer.
    assertEquals(listOf(leaf.certificate, ca.certificate), chain.toList())
    // Each fingerprint is 64 characters long, and different certificates get different
    // fingerprints.
    assertEquals(64, leaf.fingerprint.length)
    assertNotEquals(ca.fingerprint, leaf.fingerprint)
  }

  @Test
  fun `the permanent certificate is loaded from the keystore under the config folder`() {
    val password = SelfSignedCertificate.getOrCreateKeyStorePassword()
    // The password is created once; a second call returns an equal array.
    assertArrayEquals(password, SelfSignedCertificate.getOrCreateKeyStorePassword())
    val stored = SelfSignedCertificate.generateNewCertificate(password, X500Name("CN=stored"), null, null, 1)
    val file = SelfSignedCertificate.getKeyStoreLocation()
    // Parent folders are created first, and the keystore is written with the same password that
    // permanentCertificateData will use.
    file.parentFile.mkdirs()
    file.outputStream().use { stored.keyStore.store(it, password) }

    // Loaded from the file just written, so it holds the stored certificate and fingerprint.
    val data = SelfSignedCertificate.permanentCertificateData
    assertEquals(stored.certificate, data.certificate)
    assertEquals(stored.fingerprint, data.fingerprint)
    // The file is a JKS keystore holding the certificate under the alias "codewithme".
    val reloaded = KeyStore.getInstance("jks").apply { file.inputStream().use { load(it, password) } }
    assertEquals(data.certificate, reloaded.getCertificate("codewithme") as X509Certificate)
  }
}
