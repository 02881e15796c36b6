package com.jetbrains.rd.ide.model

// Base of every change a patch carries
abstract class RdPatchItem

// Items that a speculative comparison of patches skips
interface RdTransparentItem

// Identifies the item whose version a patch expects or updates; ids compare by value
abstract class RdPatchItemId

// Ids of this kind never make two patches conflict
abstract class RdNonConflictingPatchItemId : RdPatchItemId()

/**
 * Subclasses pair a version with the id of a document or an editor, so one patch can list both.
 */
abstract class RdPatchItemVersion {
  abstract val id: RdPatchItemId
}

data class RdPatch(
  val changes: List<RdPatchItem>,
  val expectedItemVersions: List<RdPatchItemVersion>,
  val updatedItemVersions: List<RdPatchItemVersion>
)
