/*
 * Protocol types for documents. Versions wrap one integer in data classes, so they compare by
 * value, and a document id also serves as a patch item id. A change is either a whole-text reset
 * or a single replacement at an offset. Both carry the version they start from, the version they
 * produce and the document instance id.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase

abstract class AbstractDocumentVersion

data class RdDocumentVersion(val value: Int) : AbstractDocumentVersion()

data class RdDocumentId(val id: String) : RdPatchItemId()

/**
 * Pairs the version with the instance id, so a reopened document at the same version number still
 * yields a different patch version.
 */
data class RdPatchDocumentVersion(val version: RdDocumentVersion, val uniqueId: String, override val id: RdPatchItemId) : RdPatchItemVersion()

enum class RdTextModificationKind { NotSpecified, LeftSide, RightSide }

abstract class RdDocumentChangeBase : RdPatchItem() {
  abstract val documentId: RdDocumentId
  abstract val newVersion: RdDocumentVersion
  abstract val oldVersion: RdDocumentVersion
  // Id of the document instance the change was made in, blank when unknown
  abstract val uniqueId: String
}

data class RdResetDocumentChange(
  val text: String,
  override val documentId: RdDocumentId,
  override val newVersion: RdDocumentVersion,
  override val oldVersion: RdDocumentVersion,
  override val uniqueId: String
) : RdDocumentChangeBase()

/**
 * Replaces oldText at offset with newText; text, when sent, is the whole text after the change.
 */
class RdDocumentChange(
  offsetParam: Int,
  moveOffsetParam: Int,
  newTextParam: String,
  oldTextParam: String,
  modificationKindParam: RdTextModificationKind,
  oldDocumentLengthParam: Int,
  textParam: String?,
  isWholeTextReplacedParam: Boolean,
  documentIdParam: RdDocumentId,
  newVersionParam: RdDocumentVersion,
  oldVersionParam: RdDocumentVersion,
  uniqueIdParam: String
) : RdDocumentChangeBase() {
  /**
   * The parameters are copied into plain vals because this is not a data class. Equality and
   * hashing come from fields() instead.
   */
  val offset = offsetParam
  val moveOffset = moveOffsetParam
  val newText = newTextParam
  val oldText = oldTextParam
  val modificationKind = modificationKindParam
  val oldDocumentLength = oldDocumentLengthParam
  val text = textParam
  val isWholeTextReplaced = isWholeTextReplacedParam
  override val documentId = documentIdParam
  override val newVersion = newVersionParam
  override val oldVersion = oldVersionParam
  override val uniqueId = uniqueIdParam

  // Without versions and unique id: those are left initial and blank
  constructor(
    offset: Int, moveOffset: Int, newText: String, oldText: String, modificationKind: RdTextModificationKind,
    oldDocumentLength: Int, text: String?, documentId: RdDocumentId
  ) : this(offset, moveOffset, newText, oldText, modificationKind, oldDocumentLength, text, false, documentId,
           RdDocumentVersion(0), RdDocumentVersion(0), "")

  /**
   * equals compares these lists element by element, so all twelve values must match, and a null
   * text only equals a null text.
   */
  private fun fields() = listOf(offset, moveOffset, newText, oldText, modificationKind, oldDocumentLength, text,
                                isWholeTextReplaced, documentId, newVersion, oldVersion, uniqueId)

  override fun equals(other: Any?) = other is RdDocumentChange && fields() == other.fields()

  /**
   * Uses the same list as equals, so equal changes always hash alike.
   */
  override fun hashCode() = fields().hashCode()

  /**
   * Unlike printSafeData, this includes newText, oldText and the full text.
   */
  override fun toString() =
    "RdDocumentChange(offset=$offset, moveOffset=$moveOffset, newText=$newText, oldText=$oldText, modificationKind=$modificationKind, " +
    "oldDocumentLength=$oldDocumentLength, text=$text, isWholeTextReplaced=$isWholeTextReplaced, documentId=$documentId, " +
    "newVersion=$newVersion, oldVersion=$oldVersion, uniqueId=$uniqueId)"
}

open class DocumentExtension(val key: String)

/**
 * Carries only the list of document extensions, each identified by its key.
 */
class RdDocumentModel(val extensions: List<DocumentExtension>) : RdBindableBase()
