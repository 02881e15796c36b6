package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentVersion
import kotlinx.coroutines.CompletableDeferred

/**
 * The changes of a document in version order, each under the version it produced. With
 * [trimToLastKnownVersion] the changes up to the last known version are dropped when it is updated.
 */
class DocumentLog(private val trimToLastKnownVersion: Boolean) {
  /**
   * version is the one the change produced, not the one it started from.
   */
  private class Entry(val version: RdDocumentVersion, val change: RdDocumentChangeBase)

  private val entries = ArrayList<Entry>()

  /**
   * The oldest version that the kept changes lead on from.
   */
  private var historyStart: RdDocumentVersion = initialDocVersion

  var lastKnownVersion: RdDocumentVersion = initialDocVersion
    private set

  val deferredNonInitialVersion = CompletableDeferred<Unit>()

  /**
   * Callers add in increasing version; the filters below keep insertion order.
   */
  fun add(version: RdDocumentVersion, change: RdDocumentChangeBase) {
    entries += Entry(version, change)
    // Only the first non-initial version completes it; later complete calls have no effect.
    if (version != initialDocVersion) deferredNonInitialVersion.complete(Unit)
  }

  fun addOrUpdate(version: RdDocumentVersion, change: RdDocumentChangeBase) {
    // An existing version is replaced in place and keeps its position; a new one is appended.
    val index = entries.indexOfLast { it.version == version }
    if (index < 0) add(version, change) else entries[index] = Entry(version, change)
  }

  fun rollbackHistoryToVersion(version: AbstractDocumentVersion) {
    val value = (version as RdDocumentVersion).value
    // Rolling back to 5 keeps the changes that produced versions 1 to 5; historyStart is not
    // touched.
    entries.removeAll { it.version.value > value }
  }

  fun updateLastKnownVersion(version: RdDocumentVersion) {
    lastKnownVersion = version
    // Trimming only moves forward. Without trimming, historyStart stays at 0, so changesSince
    // never returns null for a version of 0 or more.
    if (trimToLastKnownVersion && version.value > historyStart.value) {
      entries.removeAll { it.version.value <= version.value }
      historyStart = version
    }
  }

  /**
   * The changes made since [version] in order, or null when the log no longer reaches back to it.
   */
  fun changesSince(version: RdDocumentVersion): List<RdDocumentChangeBase>? {
    // After trimming at 7, changesSince(6) is null and changesSince(7) returns the changes for
    // versions 8 onward.
    if (version.value < historyStart.value) return null
    return entries.filter { it.version.value > version.value }.map { it.change }
  }
}
