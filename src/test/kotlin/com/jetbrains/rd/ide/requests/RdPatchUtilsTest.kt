/*
 * Tests two RdPatch helpers. speculativelyEquals compares the document changes of two patches and
 * returns Equals, Equivalent or Different; its boolean flag decides whether changes that give the
 * same final text count as Equivalent. isIntersecting compares the versions listed in the second
 * and third lists of two patches. The change and patch helpers build the fixtures, so each case
 * reads as an offset, old text and new text.
 */
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdCmdId
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdCmdVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdTextModificationKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RdPatchUtilsTest {
  private val documentId = RdDocumentId("doc")

  /**
   * Start and end offsets are both offset, and the change moves the document from version to
   * version + 1; the second step of a split passes 1 so it follows the first step.
   */
  private fun change(offset: Int, oldText: String, newText: String, version: Int = 0) =
    RdDocumentChange(offset, offset, newText, oldText, RdTextModificationKind.NotSpecified, 20, null, false, documentId,
                     RdDocumentVersion(version + 1), RdDocumentVersion(version), "u")

  /**
   * The changes fill the first list of the RdPatch, and the other two lists stay empty.
   */
  private fun patch(vararg changes: RdDocumentChange) = RdPatch(changes.toList(), emptyList(), emptyList())

  @Test
  fun `speculativelyEquals finds equivalent document changes`() {
    // Deleting "ab" at 3 and then inserting "xyz" at 3 gives the same text as one replacement, so
    // with the flag true the result is Equivalent in both directions and with false it is
    // Different.
    val replace = patch(change(3, "ab", "xyz"))
    val split = patch(change(3, "ab", ""), change(3, "", "xyz", 1))
    assertEquals(SpeculativelyEqualsResult.Equivalent, replace.speculativelyEquals(split, true))
    assertEquals(SpeculativelyEqualsResult.Equivalent, split.speculativelyEquals(replace, true))
    assertEquals(SpeculativelyEqualsResult.Different, replace.speculativelyEquals(split, false))

    // Replacing "abXcd" at 10 by "abYYcd" only rewrites "X" at 12 (10 plus the common prefix
    // "ab"), so the smaller change is Equivalent, and an identical change is Equals even with the
    // flag false.
    val whole = patch(change(10, "abXcd", "abYYcd"))
    assertEquals(SpeculativelyEqualsResult.Equivalent, whole.speculativelyEquals(patch(change(12, "X", "YY")), true))
    assertEquals(SpeculativelyEqualsResult.Equals, whole.speculativelyEquals(patch(change(10, "abXcd", "abYYcd")), false))
  }

  @Test
  fun `speculativelyEquals tells real differences`() {
    val replace = patch(change(3, "ab", "xyz"))
    // The split inserts "xy" instead of "xyz", so the final text differs.
    assertEquals(SpeculativelyEqualsResult.Different, replace.speculativelyEquals(patch(change(3, "ab", ""), change(3, "", "xy", 1)), true))
    // The text is the same but the offset is 4 instead of 3.
    assertEquals(SpeculativelyEqualsResult.Different, replace.speculativelyEquals(patch(change(4, "ab", "xyz")), true))
    // The trimmed region is the same, but the new text is "ZZ" instead of "YY".
    assertEquals(SpeculativelyEqualsResult.Different, patch(change(10, "abXcd", "abYYcd")).speculativelyEquals(patch(change(12, "X", "ZZ")), true))
    // A null patch gives Different, not an exception.
    assertEquals(SpeculativelyEqualsResult.Different, replace.speculativelyEquals(null, true))
  }

  @Test
  fun `isIntersecting ignores non-conflicting ids`() {
    val command = RdCmdItemVersion(RdCmdVersion(1), RdCmdId())
    val document = RdPatchDocumentVersion(RdDocumentVersion(1), "u", documentId)
    // A command version in the second list of one patch and the third list of the other does not
    // count as intersecting, but a document version does, in either order of the two patches.
    assertFalse(RdPatch(emptyList(), listOf(command), emptyList()).isIntersecting(RdPatch(emptyList(), emptyList(), listOf(command))))
    assertTrue(RdPatch(emptyList(), listOf(command, document), emptyList()).isIntersecting(RdPatch(emptyList(), emptyList(), listOf(document))))
    assertTrue(RdPatch(emptyList(), emptyList(), listOf(document)).isIntersecting(RdPatch(emptyList(), listOf(document), emptyList())))
  }
}
