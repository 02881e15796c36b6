package com.jetbrains.rd.platform

import com.jetbrains.rd.framework.IMarshaller

/**
 * The string marshaller of the ClientId context: UTF-8 text, with a leading flag byte so that null
 * travels too.
 */
class DelegatedStringMarshaller : IMarshaller<String?> {
  /**
   * At least the flag byte must be present. Any nonzero flag reads the rest as UTF-8, so ""
   * arrives as [1].
   */
  override fun read(bytes: ByteArray): String? =
    if (bytes[0] == 0.toByte()) null else bytes.decodeToString(1)

  /**
   * For example, "ab" becomes [1, 0x61, 0x62] and null becomes [0].
   */
  override fun write(value: String?): ByteArray =
    if (value == null) byteArrayOf(0) else byteArrayOf(1) + value.encodeToByteArray()
}
