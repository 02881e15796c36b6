/*
 * Tests RdCmdModelSupport, which turns platform CmdEvent command events and their undo metadata
 * into the patch model's command start and finish items and back again. The anonymous subclass
 * resolves files through the files map and gives no editor ids, so documents travel as FileId
 * paths and editors as unknown. The first test round-trips a full command; the second covers
 * transparent commands, group-id encodings and unknown editors.
 */
package com.jetbrains.rd.platform.undo

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.CommandId
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.impl.UnknownFileEditor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CmdMeta
import com.intellij.openapi.command.impl.cmd.UndoMeta
import com.intellij.openapi.command.impl.cmd.UndoableActionMeta
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCommandName
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdUndoConfirmationPolicy
import com.jetbrains.rd.ide.model.RdUndoMeta
import com.jetbrains.rd.ide.model.RdUndoableAction
import com.jetbrains.rd.ide.model.RdUndoableActionType
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RdCmdModelSupportTest {
  /**
   * Carries only a path, so two ids are equal when their paths are equal.
   */
  private data class FileId(val path: String) : RdFileId()

  // The file mappings that the caller of RdCmdModelSupport hands in
  private val files = mutableMapOf<String, VirtualFile>()
  private val support = object : RdCmdModelSupport("guest:") {
    /**
     * Casts to FileId, so it only resolves ids made by toModel below; a path missing from files
     * gives null.
     */
    override fun RdFileId.fromModel(): VirtualFile? = files[(this as FileId).path]
    override fun VirtualFile.toModel(): RdFileId = FileId(path)
    /**
     * No editor mapping at all: any editor goes to the model with a null id.
     */
    override fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId? = null
    override fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor? = null
  }
  private val project = ProjectManager.getInstance().openProject("undo")

  @AfterEach
  fun tearDown() {
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a command event goes to the model and comes back`() {
    // Registering the file lets fromModel map FileId("a.txt") back to this same VirtualFile.
    val file = VirtualFile("a.txt").also { files[it.path] = it }
    val docRef = DocumentReferenceManager.getInstance().create(file)
    val meta = CmdMeta.create(listOf(UndoMeta.create(project, null, listOf(UndoableActionMeta.create(UndoableActionType.EDITOR_CHANGE, arrayOf(docRef), false)), false)))
    val event = CmdEvent.create(CommandId.fromLong(7), project, "Typing", "group", UndoConfirmationPolicy.REQUEST_CONFIRMATION, false, false, meta)

    val projectId = project.getOrCreateRdProjectId()
    // The project becomes its rd id, the null editor becomes a strict id with null and false, and
    // the document reference becomes the FileId of its file.
    val undoMeta = RdUndoMeta(projectId, RdFileEditorIdStrict(null, false), listOf(RdUndoableAction(RdUndoableActionType.EDITOR_CHANGE, listOf(FileId("a.txt")), false)), false)
    val start = support.getPatchCmdStart(event)
    // Command id 7 stays a number, the string group becomes RdStringGroupId, and the name gets the
    // "guest:" prefix.
    assertEquals(RdPatchCmdStart(7, projectId, RdStringGroupId("group"), RdCommandName("guest:Typing"), RdUndoConfirmationPolicy.REQUEST_CONFIRMATION, false, listOf(undoMeta)), start)

    // The editor's edit command group is sent as RdEdtGroupId, not as a string.
    val finish = support.getPatchCmdFinish(event.copy(groupId = EditorActionUtil.EDIT_COMMAND_GROUP))
    assertEquals(RdEdtGroupId(), finish.groupId)
    val patch = RdPatch(listOf(RdCmdItem(start), RdCmdItem(finish)), emptyList(), emptyList())
    // Coming back from the patch, the name keeps its prefix and the seventh argument is true,
    // unlike the original event.
    assertEquals(CmdEvent.create(CommandId.fromLong(7), project, "guest:Typing", "group", UndoConfirmationPolicy.REQUEST_CONFIRMATION, false, true, meta),
                 support.getCmdStartEvent(patch))
    assertEquals(EditorActionUtil.EDIT_COMMAND_GROUP, support.getCmdFinishEvent(patch)?.groupId())
    // A patch with no command start item gives null.
    assertNull(support.getCmdStartEvent(RdPatch(emptyList(), emptyList(), emptyList())))
    // A command id keeps the same long value through the patch version and back.
    assertEquals(7L, support.getCmdVersion(support.getPatchCmdVersion(CommandId.fromLong(7))).asLong())
  }

  @Test
  fun `transparent commands, group ids and unknown editors`() {
    // Metadata with no project, an unknown editor and a global action without document references.
    val unmapped = CmdMeta.create(listOf(UndoMeta.create(null, UnknownFileEditor, listOf(UndoableActionMeta.create(UndoableActionType.GLOBAL, null, true)), true)))
    val transparent = support.getPatchCmdStart(CmdEvent.createTransparent(CommandId.fromLong(3), false, unmapped))
    // A transparent start has no project, group or name and uses DEFAULT policy; the unknown
    // editor becomes a strict id with null and true, and the global action is left out of the
    // action list.
    assertEquals(RdPatchCmdStart(3, null, null, null, RdUndoConfirmationPolicy.DEFAULT, true, listOf(RdUndoMeta(null, RdFileEditorIdStrict(null, true), emptyList(), true))), transparent)
    val back = support.getCmdEvent(transparent)
    assertTrue(back.isTransparent())
    // The true flag in the strict id brings back UnknownFileEditor.
    assertEquals(UnknownFileEditor, back.meta().undoMeta().single().focusedEditor())

    val event = CmdEvent.create(CommandId.fromLong(4), null, null, 5, UndoConfirmationPolicy.DEFAULT, false, false, CmdMeta.create(emptyList()))
    // An integer group id becomes RdIntGroupId.
    assertEquals(RdIntGroupId(5), support.getPatchCmdStart(event).groupId)
    // A 150-character StringBuilder group becomes a string: its first 50 characters, "...", its
    // last 50 characters, then "@" and a hex suffix.
    val synthetic = support.getPatchCmdFinish(event.copy(groupId = "x".repeat(150).let { StringBuilder(it) })).groupId as RdStringGroupId
    assertTrue(synthetic.groupId.matches(Regex("x{50}\\.\\.\\.x{50}@[0-9a-f]+")), synthetic.groupId)
    // With no editor ids, an unknown editor has no document references.
    assertEquals(emptyList<Any>(), support.getDocRefs(UnknownFileEditor))
  }
}
