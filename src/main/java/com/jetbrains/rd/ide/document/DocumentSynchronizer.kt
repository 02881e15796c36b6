package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Keeps one host document in sync with its protocol model.
 */
interface DocumentSynchronizer {
  val documentLifetime: Lifetime
  val document: Document
  val modelDocument: RdDocumentModel
  val documentId: RdDocumentId
  /**
   * Compared and reset by value; the example casts it to RdDocumentVersion.
   */
  val version: AbstractDocumentVersion

  /**
   * True while a change from the other side is being applied.
   */
  fun isReceivingChange(): Boolean

  fun resetVersion(v: AbstractDocumentVersion)

  /**
   * The shifter moves a range given at an earlier version onto the current text, or returns null.
   */
  fun createRangeShifter(): IDocumentRangeShifter
}
