package com.jetbrains.rd.ide.document

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.platform.util.IDocumentRangeShifter

/**
 * Replays the logged changes over a range. Text inserted at either end, or replacing part of the
 * range, ends up inside it; a replacement next to the range stays outside.
 */
class DocumentLogRangeShifter(private val log: DocumentLog) : IDocumentRangeShifter {
  override fun shiftRange(range: TextRange, version: AbstractDocumentVersion): TextRange? {
    var start = range.startOffset
    var end = range.endOffset
    // Null when the log no longer reaches back to version.
    for (change in log.changesSince(version as RdDocumentVersion) ?: return null) {
      // A reset or whole-text replacement leaves no offsets to map across, so the range is
      // dropped.
      if (change !is RdDocumentChange || change.isWholeTextReplaced == true) return null
      // start keeps left and end keeps right, so an insertion at either end widens the range.
      start = shift(start, change, false)
      end = shift(end, change, true)
    }
    return TextRange(start, end)
  }

  private fun shift(offset: Int, change: RdDocumentChange, toRight: Boolean): Int {
    val oldLength = change.oldText.length
    val oldEnd = change.offset + oldLength
    return when {
      // For "ab" at 10 replaced by "xyz": 9 stays, 13 becomes 14, and 11 becomes a start of 10 or
      // an end of 13. For a pure insert of "xyz" at 10, a start at 10 stays and an end at 10
      // becomes 13.
      offset < change.offset || offset == change.offset && (oldLength > 0 || !toRight) -> offset
      offset > oldEnd || offset == oldEnd && (oldLength > 0 || toRight) -> offset + change.newText.length - oldLength
      toRight -> change.offset + change.newText.length
      else -> change.offset
    }
  }
}
