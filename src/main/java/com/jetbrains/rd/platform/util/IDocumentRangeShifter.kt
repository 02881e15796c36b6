package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion

/**
 * Moves ranges known at an older document version to the current text.
 */
interface IDocumentRangeShifter {
  /**
   * Null when the range cannot be followed, e.g. the whole text was reset since [version].
   */
  fun shiftRange(range: TextRange, version: AbstractDocumentVersion): TextRange?
}
