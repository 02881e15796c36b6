package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.event.DocumentEvent
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion

/**
 * The version of a document before its first text.
 */
val initialDocVersion: RdDocumentVersion = RdDocumentVersion(0)

/**
 * The bare id, so log categories for the same document match.
 */
fun RdDocumentId.toDebugString(): String = id

fun createLogCategory(documentId: RdDocumentId): String = documentId.toDebugString()

// The printSafeData forms leave the text out, so that it never reaches the log.
fun DocumentEvent.printSafeData(): String =
  "offset=$offset, moveOffset=$moveOffset, oldLength=$oldLength, newLength=$newLength, wholeTextReplaced=$isWholeTextReplaced"

/**
 * Only lengths and versions are printed; neither text, the whole text nor the unique id is.
 */
fun RdDocumentChange.printSafeData(): String =
  "offset=$offset, moveOffset=$moveOffset, oldLength=${oldText.length}, newLength=${newText.length}, kind=$modificationKind, " +
  "oldDocumentLength=$oldDocumentLength, oldVersion=${oldVersion.value}, newVersion=${newVersion.value}"
