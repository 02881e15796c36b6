/*
 * Decides how patches of editor changes relate to each other: whether two patches touch the same
 * item ids, and whether two patches count as the same or equivalent. speculativelyEquals drops
 * transparent items and compares what is left; only if that fails and equivalence is allowed does
 * it go through areChangesEquivalent. That check splits out selection changes and compares them
 * per editor by their first and last caret states. The remaining items are walked in pairs, where
 * a document change may match a smaller sub-change or a pair of consecutive changes on the other
 * side.
 */
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdNonConflictingPatchItemId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdTextModificationKind
import com.jetbrains.rd.ide.model.RdTransparentEditorChange
import com.jetbrains.rd.ide.model.RdTransparentItem
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.Different
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.Equals
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.Equivalent

import java.lang.invoke.MethodHandles

/**
 * Two patches conflict when either one expects a version of an id that the other updates; ids of
 * non-conflicting kind are never counted.
 */
fun RdPatch.isIntersecting(other: RdPatch): Boolean {
    val thisExpected = this.expectedItemVersions.intersectable()
    val thisUpdated = this.updatedItemVersions.intersectable()
    val otherExpected = other.expectedItemVersions.intersectable()
    val otherUpdated = other.updatedItemVersions.intersectable()
    return (thisExpected intersect otherUpdated).isNotEmpty() || (thisUpdated intersect otherExpected).isNotEmpty()
}


/**
 * Maps versions to their ids, keeping order and dropping duplicates and
 * RdNonConflictingPatchItemId entries.
 */
fun List<RdPatchItemVersion>.intersectable(): Set<RdPatchItemId> = this.map { it.id }.filterTo(LinkedHashSet()) { it !is RdNonConflictingPatchItemId }


/**
 * Transparent editor changes never count as updating, even when the versions differ.
 */
fun RdPatchItem.updatingChange(oldVersion: RdEditorVersion, newVersion: RdEditorVersion): Boolean {
    return this !is RdTransparentEditorChange && oldVersion != newVersion
}


fun SpeculativelyEqualsResult.isEqualOrEquivalent(): Boolean = this != Different

fun RdPatch?.speculativelyEqualsEx(other: RdPatch?, allowEquivalentChanges: Boolean): Boolean
    = speculativelyEquals(other, allowEquivalentChanges).isEqualOrEquivalent()

fun RdPatch?.speculativelyEquals(other: RdPatch?, allowEquivalentChanges: Boolean): SpeculativelyEqualsResult {
    // Identity also covers both being null, so two null patches are Equals.
    if (this === other) {
        return Equals
    }

    if (this == null || other == null) {
        return Different
    }

    // Specially handle transparent items.
    val aTrimmed = this.changes.filter { it !is RdTransparentItem }
    val bTrimmed = other.changes.filter { it !is RdTransparentItem }

    if (aTrimmed == bTrimmed) {
        return Equals
    }

    return if (allowEquivalentChanges && areChangesEquivalent(aTrimmed, bTrimmed)) Equivalent else Different
}

private fun areChangesEquivalent(left: List<RdPatchItem>, right: List<RdPatchItem>): Boolean {
    val leftCaretChanges = left.filterIsInstance<RdSelectionChangeBase>()
    val rightCaretChanges = right.filterIsInstance<RdSelectionChangeBase>()

    if (!areCaretChangesEquivalent(leftCaretChanges, rightCaretChanges)) {
        return false
    }

    // Removes every element equal to a selection change, keeping the order of the rest for the
    // pairwise walk below.
    val leftChanges = left - leftCaretChanges
    val rightChanges = right - rightCaretChanges

    val leftIterator = leftChanges.listIterator()
    val rightIterator = rightChanges.listIterator()
    while (true) {
        if (!leftIterator.hasNext()) {
            return !rightIterator.hasNext()
        }

        if (!rightIterator.hasNext()) {
            // Reached only while left still has items, so this always returns false for lists of
            // different effective length.
            return !leftIterator.hasNext()
        }

        val leftChange = leftIterator.next()
        val rightChange = rightIterator.next()

        // A split check that succeeds has already advanced one of the iterators past the extra
        // item it merged.
        if (leftChange == rightChange || (
                    leftChange is RdDocumentChange && rightChange is RdDocumentChange &&
                            (
                                    areDocumentChangesEqual(leftChange, rightChange) ||
                                            checkReplaceOrComplexChangeSplitIn2(leftChange, leftIterator, rightChange, rightIterator)
                                    )
                    )
        ) {
            continue
        }

        // The first pair that fails ends the walk, and the patches are not equivalent.
        break
    }

    return false
}

private fun areDocumentChangesEqual(left: RdDocumentChange, right: RdDocumentChange): Boolean = when {
    left.documentId == right.documentId &&
            left.offset == right.offset &&
            left.moveOffset == right.moveOffset &&
            left.newText == right.newText &&
            left.oldText == right.oldText -> true

    // Same old-text length with any other difference cannot be a sub-change, so it is rejected at
    // once.
    left.oldText.length == right.oldText.length -> false

    // When left is larger in both old and new text, right may be a piece of it; mixed growth in
    // size is rejected.
    left.oldText.length > right.oldText.length &&
            left.newText.length > right.newText.length -> checkSubChange(left, right)

    left.oldText.length < right.oldText.length &&
            left.newText.length < right.newText.length -> {
        checkSubChange(right, left)
    }

    else -> {
        false
    }
}

private fun checkSubChange(left: RdDocumentChange, right: RdDocumentChange): Boolean {
    assert(left.oldText.length > right.oldText.length && left.newText.length > right.newText.length)

    // Position of the smaller change inside the larger. Example: left at 10 replaces "abc" with
    // "aXc", right at 11 replaces "b" with "X"; start is 1, the prefix "a" and suffix "c" are
    // unchanged, and the middle matches, so true.
    val start = right.offset - left.offset

    if (start < 0) {
        return false
    }

    val oldLength = right.oldText.length
    val newLength = right.newText.length

    return left.oldText.take(start).equals(left.newText.take(start)) && // StartingAreEqual
            left.oldText.drop(start).drop(oldLength).equals(left.newText.drop(start + newLength)) && // EndAreEqual
            left.oldText.drop(start).take(oldLength).equals(right.oldText) && // OldEqualsToOldText
            left.newText.drop(start).take(newLength).equals(right.newText) // NewEqualsToNewText
}

// Can compare document changes also when left is Replace, but right is ComplexChange split in 2
private fun checkReplaceOrComplexChangeSplitIn2(
    left: RdDocumentChange,
    leftIterator: ListIterator<RdPatchItem>,
    right: RdDocumentChange,
    rightIterator: ListIterator<RdPatchItem>
): Boolean {
    // Tries both directions, since either side may be the one split into two changes.
    return checkSplit(left, leftIterator, right) || checkSplit(right, rightIterator, left)
}

private fun checkSplit(left: RdDocumentChange, leftIterator: ListIterator<RdPatchItem>, right: RdDocumentChange): Boolean {
    // Only changes whose offset equals their move offset can be merged.
    if (left.offset != left.moveOffset || !leftIterator.hasNext()) {
        return false
    }

    val next = leftIterator.next()
    // Steps back so the item is only peeked; it is consumed later, and only on a successful match.
    leftIterator.previous()

    if (next !is RdDocumentChange) {
        return false
    }

    // With the registry flag off, by default, uniqueId is ignored when matching documents.
    val uniqueIdRegistryFlag = Registry.`is`("rd.client.patch.engine.enable.unique.document.id", false)

    val documentsAreDifferent = uniqueIdRegistryFlag && left.uniqueId != right.uniqueId

    if (left.documentId == next.documentId &&
        next.offset == next.moveOffset &&
        !documentsAreDifferent
    ) {

        // Example for the first case: left inserts "ab" at 5 and next inserts "cd" at 7, giving
        // merged new text "abcd" at 5.
        val newText = when {
            // a followed by b - concatenated
            next.offset == left.offset + left.newText.length -> left.newText + next.newText
            // b inside a - equals to the new version of b
            left.offset == next.offset && left.newText == next.oldText -> next.newText
            else -> return false
        }

        // The merged change keeps left's offset and old text, so it is compared with right as one
        // replacement.
        val merged = RdDocumentChange(
            left.offset,
            left.moveOffset,
            newText,
            left.oldText,
            RdTextModificationKind.NotSpecified,
            left.oldDocumentLength,
            null,
            false,
            left.documentId,
            right.newVersion,
            left.oldVersion,
            left.uniqueId
        )

        if (areDocumentChangesEqual(merged, right)) {
            // Consumes the peeked item so the outer walk does not compare it again.
            leftIterator.next()
            return true
        }
    }

    return false
}

private fun areCaretChangesEquivalent(left: List<RdSelectionChangeBase>, right: List<RdSelectionChangeBase>): Boolean {
    val leftEditorToChanges = left.groupBy { it.editorId }
    val rightEditorToChanges = right.groupBy { it.editorId }

    // Checked both ways so that editors present on only one side are tested too.
    return areCaretChangesEquivalentCheck(leftEditorToChanges, rightEditorToChanges) &&
            areCaretChangesEquivalentCheck(rightEditorToChanges, leftEditorToChanges)
}

private fun areCaretChangesEquivalentCheck(left: Map<TextControlId, List<RdSelectionChangeBase>>, right: Map<TextControlId, List<RdSelectionChangeBase>>): Boolean {
    if (left.isEmpty()) {
        return true
    }

    for ((key, value) in left) {
        // A missing editor gives an empty list, whose initial and final carets are both null.
        val rightPerEditorChanges = right[key] ?: emptyList()
        if (!areCaretChangesEquivalentPerEditorId(value, rightPerEditorChanges)) {
            return false
        }
    }

    return true
}

// Caret changes for the same editorId are equivalent when
// 1. Both lists contain changes from initial state to the same result
// 2. All changes has the same initial state and the same result
private fun areCaretChangesEquivalentPerEditorId(left: List<RdSelectionChangeBase>, right: List<RdSelectionChangeBase>): Boolean {
    val leftInitialCarets = left.getCarets(initial = true)
    val rightInitialCarets = right.getCarets(initial = true)

    val leftFinalCarets = left.getCarets(initial = false)
    val rightFinalCarets = right.getCarets(initial = false)

    // When both sides know their initial carets, only the final carets must match; otherwise each
    // side must end where it began. Example: left has changes for an editor absent on the right,
    // so left passes only if its carets are unchanged.
    return if (leftInitialCarets != null && rightInitialCarets != null) {
        leftFinalCarets == rightFinalCarets
    }
    else {
        leftInitialCarets == leftFinalCarets && rightInitialCarets == rightFinalCarets
    }
}

private fun List<RdSelectionChangeBase>.getCarets(initial: Boolean): List<RdCaret>? {
    // Initial carets come from the first change and final carets from the last one.
    val list = if (initial) this else asReversed()

    return list.asSequence()
        .map { it.tryGetCarets(initial) }
        .firstOrNull()
}

private fun RdSelectionChangeBase.tryGetCarets(old: Boolean): List<RdCaret>? {
    return when (this) {
        is RdCaretStateChange -> {
            (if (old) oldState else newState).carets
        }
        is RdCaretStateSnapshotBase -> {
            state.carets
        }
        else -> {
            // Unknown selection change kinds are logged as errors and yield null carets.
            Logger.getInstance(MethodHandles.lookup().lookupClass()).error("Unknown caret change: $this")
            null
        }
    }
}
