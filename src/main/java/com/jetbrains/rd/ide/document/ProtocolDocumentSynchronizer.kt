/*
 * Turns IDE document edits into protocol change records and finds protocol extensions on a
 * synchronizer's model document. Extension lookup matches keys by their string form, and the
 * change conversion works out the side of an insertion and the text length before the edit.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextModificationKind

/**
 * Returns the first extension whose key string equals key.toString(), or null if none matches or
 * the match is not a TExtension.
 */
fun <TExtension: DocumentExtension> DocumentSynchronizer.getExtension(key: Key<TExtension>): TExtension? {
    @Suppress("UNCHECKED_CAST")
    return modelDocument.extensions.firstOrNull { it.key == key.toString() } as? TExtension
}

/**
 * Converts an [event] in a [Document] to its protocol equivalent.
 *
 * @param [sendDocumentText] Whether the whole document text should be included in the change.
 */
private fun toRdDocumentChange(documentId: RdDocumentId, event: DocumentEvent, sendDocumentText: Boolean): RdDocumentChange {
    val modificationSide : RdTextModificationKind
    // A side is only chosen for pure insertions with no old text, and only when the event exposes
    // its initial offsets.
    if (event.oldFragment.length == 0 && event is DocumentEventImpl) {
        modificationSide = when {
            // For example, an initial start of 5 with an offset of 8 gives RightSide.
            event.initialStartOffset < event.offset -> RdTextModificationKind.RightSide
            event.initialStartOffset + event.initialOldLength > event.offset -> RdTextModificationKind.LeftSide
            else -> RdTextModificationKind.NotSpecified
        }
    } else {
        modificationSide = RdTextModificationKind.NotSpecified
    }

    // The length passed is the length before the edit: a current length of 100, with 3 characters
    // removed and 5 inserted, gives 98.
    return RdDocumentChange(
            event.offset,
            event.moveOffset,
            event.newFragment.toString(),
            event.oldFragment.toString(),
            modificationSide,
            event.document.textLength + event.oldLength - event.newLength,
            if(sendDocumentText) event.document.text else null,
            documentId
    )
}
