/*
 * Supplies an RSA key and X.509 certificate, wrapped in a JKS key store, for use wherever a
 * certificate with a fingerprint is needed. The lazy permanentCertificateData first reads the key
 * store password and file location, then either reuses a valid key store from disk or calls
 * generateNewCertificate to build a self-issued one and optionally writes it back.
 * generateNewCertificate can also sign a certificate with a given issuer and key, and the two
 * key-identifier helpers feed its extensions. A system property decides whether anything touches
 * the disk or the password store.
 */
package com.jetbrains.rd.platform.util

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.RFC4519Style
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509ExtensionUtils
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.DigestCalculator
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.security.auth.x500.X500Principal

object SelfSignedCertificate {

  /**
   * Defaults to true, so unless the property is set to false, no key store file is read or written
   * and the password is a fresh random value on each call.
   */
  private val memoryOnlyCertificate: Boolean =
    System.getProperty("codeWithMe.memory.only.certificate", "true").toBoolean()

  /**
   * Every key store built or accepted here holds exactly one entry under this alias, used for both
   * the certificate and the private key.
   */
  private const val KEY_ALIAS = "codewithme"

  private val LOG = Logger.getInstance(SelfSignedCertificate::class.java)

  /**
   * Bundles the certificate with the key store that holds its key, so callers can use the store
   * together with the alias and password needed to read the key back.
   */
  class SelfSignedCertificateData(
    val certificate: X509Certificate,
    val fingerprint: String,
    val keyStore: KeyStore,
    val keyEntryAlias: String,
    val keyPassword: CharArray,
  )

  /**
   * Loads the certificate from the keystore on disk, or generates a new one
   * and saves it there unless the certificate is memory only
   */
  val permanentCertificateData: SelfSignedCertificateData by lazy {
    // In memory-only mode this is a new random value, which is harmless because the disk key store
    // is then never opened.
    val password: CharArray = getOrCreateKeyStorePassword()
    val keyStoreFile: File = getKeyStoreLocation()

    val existingKeyStore: KeyStore? = try {
      // A missing file or memory-only mode skips loading and falls through to generation.
      if (!keyStoreFile.isFile || memoryOnlyCertificate)
        null
      else {
        KeyStore.getInstance("jks").also { keyStore ->
          keyStoreFile.inputStream().use { keyStore.load(it, password) }

          // Each error thrown in this block is caught below, so a wrong password, a missing entry,
          // an expired certificate or stray aliases all lead to a new certificate instead of a
          // failure.
          val certificate = keyStore.getCertificate(KEY_ALIAS) as? X509Certificate ?: error("X509 certificate with alias 'codewithme' was not found")
          val key = keyStore.getKey(KEY_ALIAS, password) ?: error("Key with alias 'codewithme' was not found")

          // Throws when the current time is outside the certificate's notBefore to notAfter range.
          certificate.checkValidity()

          // A store with, for example, the aliases codewithme and other is rejected as a whole.
          keyStore.aliases().toList().filterNot { it == KEY_ALIAS }.also {
            if (it.isNotEmpty())
              error("Other aliases discovered in keystore: ${it.joinToString()}")
          }
        }
      }
    }
    catch (t: Throwable) {
      // Catches Throwable, so any failure while reading the store is logged and ends up as a null
      // result.
      LOG.warn("Unable to get certificate or password from existing keystore at $keyStoreFile, will generate a new one: ${t.message}", t)
      null
    }

    if (existingKeyStore != null) {
      // The try block has already confirmed that this alias holds an X509Certificate.
      val certificate = existingKeyStore.getCertificate(KEY_ALIAS) as X509Certificate

      SelfSignedCertificateData(
        certificate = certificate,
        fingerprint = certificate.getSha3Fingerprint(),
        keyStore = existingKeyStore,
        keyEntryAlias = KEY_ALIAS,
        keyPassword = password
      )
    }
    else {
      // The subject is a single CN set to a random UUID, so each generated certificate gets a
      // different name.
      val name: X500Name = X500NameBuilder()
        .addRDN(RFC4519Style.cn, UUID.randomUUID().toString())
        .build()

      // No issuer means a self-issued CA certificate, valid for 365 * 10 = 3650 days from now.
      val data = generateNewCertificate(
        keyPassword = password,
        subjectName = name,
        issuer = null,
        issuerKey = null,
        days = 365 * 10
      )

      if (!memoryOnlyCertificate) {
        // The parent directory may not exist on the first run, and any old file, such as one
        // rejected above, is removed before the new store is written.
        keyStoreFile.parentFile.mkdirs()
        keyStoreFile.delete()

        keyStoreFile.outputStream().use {
          data.keyStore.store(it, password)
        }
      }

      data
    }
  }

  /**
   * In persistent mode the password lives in PasswordSafe; a new one is created and stored only
   * when no saved password is found.
   */
  internal fun getOrCreateKeyStorePassword(): CharArray {
    if (memoryOnlyCertificate) {
      LOG.info("Using memory only password for persistent certificate. Certificate won't be reused on the next run")

      return UUID.randomUUID().toString().toCharArray()
    }

    val attributes = CredentialAttributes(generateServiceName("Code With Me", "Key Store Password"), "KeyStorePassword")
    val credentials = PasswordSafe.instance[attributes]
    if (credentials?.password != null) {
      return credentials.password!!.toCharArray()
    }
    else {
      val password = UUID.randomUUID().toString()
      PasswordSafe.instance.setPassword(attributes, password)

      // Reads the password back after saving it; a missing or different value is only logged, and
      // the freshly generated password is still returned.
      val secondGetKeyStoreCredentials = PasswordSafe.instance[attributes]
      if (secondGetKeyStoreCredentials == null) {
        LOG.error("Unable to save Code With Me keystore password, attributes: $attributes")
      }
      else if (secondGetKeyStoreCredentials.passwordAsString != password) {
        LOG.error("Code With Me keystore password is different after get/set PasswordSafe round-trip")
      }

      return password.toCharArray()
    }
  }

  /**
   * Resolves to codeWithMe/app.jks under the IDE configuration directory.
   */
  internal fun getKeyStoreLocation(): File {
    return PathManager.getConfigDir().resolve("codeWithMe").resolve("app.jks").toFile()
  }

  /**
   * Builds a v3 certificate for a new 2048-bit RSA key pair; with issuer and issuerKey null it
   * signs itself and is marked as a CA, otherwise the issuer's name and key are used and the chain
   * includes the issuer.
   */
  fun generateNewCertificate(
    keyPassword: CharArray,
    subjectName: X500Name,
    issuer: X509Certificate?,
    issuerKey: PrivateKey?,
    days: Int
  ): SelfSignedCertificateData {
    val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
    keyPairGenerator.initialize(2048)

    val subjectKeyPair: KeyPair = keyPairGenerator.genKeyPair()

    val now: Instant = Instant.now()
    val certValidityBegin: Date = Date.from(now)
    val certValidityEnd: Date = Date.from(now.plus(Duration.ofDays(days.toLong())))
    val subjectPrincipal = X500Principal(subjectName.encoded)
    // The serial is the creation time in epoch milliseconds, so two certificates made in the same
    // millisecond share a serial.
    val subjectSerial: BigInteger = BigInteger.valueOf(now.toEpochMilli())

    // This flag becomes the critical basicConstraints CA value, so only self-issued certificates
    // may act as authorities.
    val authority: Boolean = issuer == null
    val issuerPrincipal: X500Principal = issuer?.subjectX500Principal ?: subjectPrincipal
    val issuerPublicKey: PublicKey = issuer?.publicKey ?: subjectKeyPair.public

    val certificateGenerator: X509v3CertificateBuilder = X509v3CertificateBuilder(
      /* issuer = */ X500Name.getInstance(issuerPrincipal.encoded),
      /* serial = */ subjectSerial,
      /* notBefore = */ certValidityBegin,
      /* notAfter = */ certValidityEnd,
      /* dateLocale = */ Locale.ENGLISH,
      /* subject = */ X500Name.getInstance(subjectPrincipal.encoded),
      /* publicKeyInfo = */ SubjectPublicKeyInfo.getInstance(subjectKeyPair.public.encoded)
    ).addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyId(subjectKeyPair.public))
      .addExtension(Extension.authorityKeyIdentifier, false, createAuthorityKeyId(issuerPublicKey))
      .addExtension(Extension.basicConstraints, true, BasicConstraints(authority))

    // Signed with the issuer's private key, or with the subject's own when self-issued.
    val contentSigner: ContentSigner = JcaContentSignerBuilder("SHA512WithRSA").build(issuerKey ?: subjectKeyPair.private)
    // Signing uses the private key chosen just above, and the result is converted into a JCA
    // X509Certificate through the Bouncy Castle provider.
    val holder: X509CertificateHolder = certificateGenerator.build(contentSigner)

    val certificate: X509Certificate = JcaX509CertificateConverter()
      .setProvider(BouncyCastleProvider())
      .getCertificate(holder)

    val keyStore = KeyStore.getInstance("jks")
    // Loading with null creates an empty in-memory store; setKeyEntry on a store that was never
    // loaded throws.
    keyStore.load(null, null)

    // The chain runs from the new certificate up to its issuer, as key store entries require.
    val chain: Array<Certificate> = if (issuer != null) arrayOf(certificate, issuer) else arrayOf(certificate)
    keyStore.setKeyEntry(/* alias = */ KEY_ALIAS, /* key = */ subjectKeyPair.private, keyPassword, chain)

    val fingerprint = certificate.getSha3Fingerprint()
    return SelfSignedCertificateData(
      certificate = certificate,
      fingerprint = fingerprint,
      keyStore = keyStore,
      keyEntryAlias = KEY_ALIAS,
      keyPassword = keyPassword
    )
  }

  /**
   * The identifier is a SHA-1 digest over the public key taken from its SubjectPublicKeyInfo
   * encoding.
   */
  private fun createSubjectKeyId(publicKey: PublicKey): SubjectKeyIdentifier {
    val publicKeyInfo: SubjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
    val digCalc: DigestCalculator = BcDigestCalculatorProvider().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
    return X509ExtensionUtils(digCalc).createSubjectKeyIdentifier(publicKeyInfo)
  }

  /**
   * Uses the same SHA-1 digest as the subject identifier, so for a self-issued certificate the two
   * identifiers hold the same key hash.
   */
  private fun createAuthorityKeyId(publicKey: PublicKey): AuthorityKeyIdentifier {
    val publicKeyInfo: SubjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
    val digCalc: DigestCalculator = BcDigestCalculatorProvider().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
    return X509ExtensionUtils(digCalc).createAuthorityKeyIdentifier(publicKeyInfo)
  }
}
