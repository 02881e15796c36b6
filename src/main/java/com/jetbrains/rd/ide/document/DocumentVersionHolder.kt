package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentVersion

/**
 * The version of a document: every change moves it one up, so both sides reach the same version
 * for the same sequence of changes.
 */
class DocumentVersionHolder(version: RdDocumentVersion = initialDocVersion) {
  data class Versions(val old: RdDocumentVersion, val new: RdDocumentVersion)

  var version: RdDocumentVersion = version
    private set

  /**
   * The arguments are ignored: any change moves the version by one, so 3 gives Versions(3, 4).
   */
  fun incrementVersion(offset: Int, moveOffset: Int, oldText: String, newText: String, oldDocumentLength: Int): Versions = increment()

  fun incrementVersion(text: String): Versions = increment()

  private fun increment(): Versions {
    val old = version
    version = RdDocumentVersion(old.value + 1)
    return Versions(old, version)
  }

  /**
   * There is no order check, so this can move the version back; the next increment counts on from
   * v.
   */
  fun resetVersion(v: RdDocumentVersion) {
    version = v
  }
}
