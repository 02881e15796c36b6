/*
 * Callback contract for receiving each RdDocumentChange dispatched by
 * DocumentSynchronizerListenersOld.
 */
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentChange

@Deprecated("Use DocumentSynchronizerListener extension point instead")
interface DocumentSynchronizerListenerOld {
  fun change(change: RdDocumentChange)
}
