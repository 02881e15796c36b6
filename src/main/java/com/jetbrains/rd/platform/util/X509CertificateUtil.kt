package com.jetbrains.rd.platform.util

import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * SHA3-256 of the encoded certificate, as lowercase hex.
 */
fun X509Certificate.getSha3Fingerprint(): String =
  MessageDigest.getInstance("SHA3-256").digest(encoded).joinToString("") { "%02x".format(it) }
