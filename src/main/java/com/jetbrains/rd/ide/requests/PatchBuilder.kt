package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdTransparentItem

/**
 * Keeps everything pushed in order. With [skipDuplicateVersions] a version already pushed to the
 * same list (say, the document version expected by several caret changes) is kept once.
 */
class PatchBuilder(private val skipDuplicateVersions: Boolean) : ChangeScope {
  private val changes = mutableListOf<RdPatchItem>()
  private val expected = mutableListOf<RdPatchItemVersion>()
  private val updated = mutableListOf<RdPatchItemVersion>()

  override var lastNonTransparentChange: RdPatchItem? = null
    private set

  override fun pushExpected(version: RdPatchItemVersion) = push(expected, version)

  override fun pushUpdated(version: RdPatchItemVersion) = push(updated, version)

  /**
   * With skipping on, each push scans the whole list, so the cost grows with the number of
   * versions pushed.
   */
  private fun push(list: MutableList<RdPatchItemVersion>, version: RdPatchItemVersion) {
    if (!skipDuplicateVersions || version !in list) list += version
  }

  override fun pushChange(change: RdPatchItem) {
    changes += change
    // Transparent items still go into the patch. They just never become lastNonTransparentChange.
    if (change !is RdTransparentItem) lastNonTransparentChange = change
  }

  fun buildPatchAndClear(): RdPatch {
    // The lists are copied before they are cleared, so the returned patch shares no storage with
    // the builder.
    val patch = RdPatch(changes.toList(), expected.toList(), updated.toList())
    changes.clear()
    expected.clear()
    updated.clear()
    // This reset keeps the next patch from reporting a change that belongs to this one.
    lastNonTransparentChange = null
    return patch
  }
}
