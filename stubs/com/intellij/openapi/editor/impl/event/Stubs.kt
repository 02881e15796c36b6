// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent

// initialStartOffset/initialOldLength give the replaced range as requested, before the common prefix and suffix
// of the old and new text were trimmed off.
class DocumentEventImpl(
  document: Document,
  override val offset: Int,
  override val oldFragment: CharSequence,
  override val newFragment: CharSequence,
  override val oldTimeStamp: Long,
  override val isWholeTextReplaced: Boolean,
  val initialStartOffset: Int,
  val initialOldLength: Int,
  override val moveOffset: Int,
) : DocumentEvent(document)
