/*
 * Converts undo/redo command descriptions between the IDE's local types and the rd protocol model,
 * in both directions. Going out, getPatchCmdStart and getPatchCmdFinish turn a CmdEvent into a
 * patch item. Coming in, getCmdEvent rebuilds a CmdEvent from such an item, and getCmdStartEvent
 * and getCmdFinishEvent first find that item inside a patch. Every file, document and file editor
 * in either direction passes through four abstract hooks that subclasses supply. Most values that
 * cannot be mapped become null or are filtered out; an unknown incoming group id type and an
 * editor without document references throw instead.
 */
package com.jetbrains.rd.platform.undo

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.CommandId
import com.intellij.openapi.command.impl.UndoDocumentUtil
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.impl.UnknownFileEditor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CmdMeta
import com.intellij.openapi.command.impl.cmd.UndoMeta
import com.intellij.openapi.command.impl.cmd.UndoableActionMeta
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.toArray
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdCmdVersion
import com.jetbrains.rd.ide.model.RdCommandName
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCmdBase
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdUndoConfirmationPolicy
import com.jetbrains.rd.ide.model.RdUndoMeta
import com.jetbrains.rd.ide.model.RdUndoableAction
import com.jetbrains.rd.ide.model.RdUndoableActionType
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.platform.toProjectOrNull
import org.jetbrains.annotations.ApiStatus

/**
 * commandNamePrefix is added only to outgoing command names; incoming names are used as received,
 * so a name that makes a round trip comes back with the prefix attached.
 */
@ApiStatus.Internal
abstract class RdCmdModelSupport(
  private val commandNamePrefix: String,
) {
  /**
   * Returns null when the patch contains no RdCmdItem at all.
   */
  fun getCmdStartEvent(speculativePatch: RdPatch): CmdEvent? {
    return getCmdEventFromPatch(speculativePatch, true)
  }

  fun getCmdFinishEvent(speculativePatch: RdPatch): CmdEvent? {
    return getCmdEventFromPatch(speculativePatch, false)
  }

  /**
   * Rebuilds the local event from a start or finish item; the two describe a command in the same
   * shape.
   */
  fun getCmdEvent(model: RdPatchCmdBase): CmdEvent {
    val commandId = fromModel(model.commandId)
    val commandMeta = fromModel(model.commandMeta)
    // For transparent commands only the id and meta are used; any project, name, group or policy
    // in the model is ignored.
    if (model.isTransparent) {
      return CmdEvent.createTransparent(commandId, true, commandMeta)
    }
    return CmdEvent.create(
      commandId,
      model.commandProjectId?.fromModel(),
      model.commandName?.let { fromModel(it) },
      model.groupId?.let { fromModel(it) },
      fromModel(model.confirmationPolicy),
      false,
      true,
      commandMeta
    )
  }

  /**
   * Must stay in step with getPatchCmdFinish, since both ends decode start and finish items with
   * the same getCmdEvent.
   */
  fun getPatchCmdStart(cmdEvent: CmdEvent): RdPatchCmdStart {
    val commandId = toModel(cmdEvent.id())
    val commandName = cmdEvent.name()?.let { toModel(it) }
    val commandMeta = toModel(cmdEvent.meta())
    // A transparent command sends no project or group and always sends the DEFAULT policy, but its
    // name is still sent with the prefix.
    if (cmdEvent.isTransparent()) {
      return RdPatchCmdStart(
        commandId,
        null,
        null,
        commandName,
        toModel(UndoConfirmationPolicy.DEFAULT),
        true,
        commandMeta,
      )
    }

    // Both values may be null: a command without a project, or a group id that groupIdToModel does
    // not transfer, such as a DocCommandGroupId or a document with no file id.
    val commandProjectId = cmdEvent.project()?.let { toModel(it) }
    val groupId = cmdEvent.groupId()?.let { groupIdToModel(it) }
    val confirmationPolicy = toModel(cmdEvent.confirmationPolicy())
    return RdPatchCmdStart(commandId,
                           commandProjectId,
                           groupId,
                           commandName,
                           confirmationPolicy,
                           false,
                           commandMeta,
    )
  }

  /**
   * Mirrors getPatchCmdStart field for field; a change to one should be made to the other.
   */
  fun getPatchCmdFinish(cmdEvent: CmdEvent): RdPatchCmdFinish {
    val commandId = toModel(cmdEvent.id())
    val commandName = cmdEvent.name()?.let { toModel(it) }
    val commandMeta = toModel(cmdEvent.meta())
    if (cmdEvent.isTransparent()) {
      return RdPatchCmdFinish(commandId,
                              null,
                              null,
                              commandName,
                              toModel(UndoConfirmationPolicy.DEFAULT),
                              true,
                              commandMeta,
      )
    }

    val commandProjectId = cmdEvent.project()?.let { toModel(it) }
    val groupId = cmdEvent.groupId()?.let { groupIdToModel(it) }
    val confirmationPolicy = toModel(cmdEvent.confirmationPolicy())
    return RdPatchCmdFinish(commandId,
                            commandProjectId,
                            groupId,
                            commandName,
                            confirmationPolicy,
                            false,
                            commandMeta,
    )
  }

  /**
   * The command id travels as the long stored in version.hash; getPatchCmdVersion below writes it
   * there.
   */
  fun getCmdVersion(model: RdCmdItemVersion): CommandId {
    return fromModel(model.version.hash)
  }

  /**
   * Round trip: CommandId to asLong, stored as the RdCmdVersion hash, then read back through
   * CommandId.fromLong; the second field is always a fresh RdCmdId.
   */
  fun getPatchCmdVersion(commandId: CommandId): RdCmdItemVersion {
    val id = toModel(commandId)
    return RdCmdItemVersion(RdCmdVersion(id), RdCmdId())
  }

  /**
   * Three outcomes: the unknown flag gives UnknownFileEditor, a null id gives null (no editor),
   * and an id that no longer resolves also gives UnknownFileEditor, so a vanished editor is never
   * read as "no editor".
   */
  fun RdFileEditorIdStrict.fromModel(): FileEditor? {
    val (fileEditorId, isUnknown) = this
    if (isUnknown) return UnknownFileEditor
    if (fileEditorId == null) return null
    val found = findFileEditorById(fileEditorId)
    if (found != null) return found

    return UnknownFileEditor
  }


  /**
   * Inverse of the function above: null becomes (null, false); UnknownFileEditor, or an editor for
   * which fileEditorToId gives null, becomes (null, true), which the receiver decodes as
   * UnknownFileEditor.
   */
  fun FileEditor?.toModel(): RdFileEditorIdStrict {
    val fileEditor = this
    if (fileEditor == null) return RdFileEditorIdStrict(null, false)
    if (fileEditor == UnknownFileEditor) return RdFileEditorIdStrict(null, true)

    val id = fileEditorToId(fileEditor)
    val isUnknown = id == null
    return RdFileEditorIdStrict(id, isUnknown)
  }

  /**
   * Subclass hooks that map files and file editors to protocol ids; every file and editor
   * conversion in this class goes through them.
   */
  protected abstract fun RdFileId.fromModel(): VirtualFile?

  protected abstract fun VirtualFile.toModel(): RdFileId?

  protected abstract fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId?

  protected abstract fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor?

  private fun getCmdEventFromPatch(patch: RdPatch, isStart: Boolean): CmdEvent? {
    // the start event comes from the first command item, the finish event from the last one
    for (item in if (isStart) patch.changes else patch.changes.asReversed()) {
      // Items of other kinds are skipped.
      if (item is RdCmdItem) {
        return getCmdEvent(item.descriptor)
      }
    }
    return null
  }

  /**
   * UnknownFileEditor yields an empty list. Missing document references throw
   * IllegalArgumentException, and references whose file id cannot be found are dropped.
   */
  fun getDocRefs(editor: FileEditor?): Collection<DocRefWithId> {
    if (editor == UnknownFileEditor) {
      return emptyList()
    }

    val docRefs = UndoDocumentUtil.getDocRefs(editor)
                  ?: throw IllegalArgumentException("undo/redo not available without doc refs")

    return docRefs.mapNotNull { docRef ->
      docRefWithId(docRef)
    }
  }

  private fun docRefWithId(docRef: DocumentReference): DocRefWithId? {
    val fileId = getFileId(docRef)
    if (fileId != null) return DocRefWithId(fileId, docRef)
    return null
  }

  /**
   * Pairs a document reference with the protocol id of its file.
   */
  data class DocRefWithId(val fileId: RdFileId, val docRef: DocumentReference)

  private fun fromModel(commandId: Long): CommandId {
    return CommandId.fromLong(commandId)
  }

  private fun toModel(commandId: CommandId): Long {
    return commandId.asLong()
  }

  /**
   * A null result is logged as a warning, but the caller still receives null and continues without
   * the project.
   */
  fun RdProjectId.fromModel(): Project? {
    val projectId = this
    return projectId.toProjectOrNull().also { if (it == null) LOG.warn("Failed to get project for id $projectId, it may lead to undo corruption") }
  }

  private fun toModel(project: Project): RdProjectId {
    return project.getOrCreateRdProjectId()
  }

  /**
   * Affected files that do not resolve to a document reference are dropped; if none remain, or the
   * model had no list, null is passed instead of an empty array.
   */
  private fun fromModel(model: RdUndoableAction): UndoableActionMeta {
    val actionType = fromModel(model.actionType)
    val isGlobal = model.isGlobal
    val affectedDocuments = model.affectedFiles?.mapNotNull { getDocRef(it) }?.takeIf { it.isNotEmpty() }?.toArray(DocumentReference.EMPTY_ARRAY)
    return UndoableActionMeta.create(actionType, affectedDocuments, isGlobal)
  }

  /**
   * Returns null when the action has no affected documents or none of them has a file id;
   * toModel(UndoMeta) then drops the action through mapNotNull, so it is not sent at all.
   */
  private fun toModel(action: UndoableActionMeta): RdUndoableAction? {
    val affectedDocs = action.affectedDocuments() ?: return null

    val affectedFileIds = affectedDocs.mapNotNull { getFileId(it) }.takeIf { it.isNotEmpty() } ?: return null

    return RdUndoableAction(
      actionType = toModel(action.type()),
      affectedFiles = affectedFileIds,
      isGlobal = action.isGlobal()
    )
  }

  private fun toModel(meta: CmdMeta): List<RdUndoMeta> {
    return meta.undoMeta().map { toModel(it) }
  }

  private fun fromModel(undoMetas: List<RdUndoMeta>): CmdMeta {
    val metaList = undoMetas.map { fromModel(it) }
    return CmdMeta.create(metaList)
  }

  /**
   * Arguments are positional and must follow the RdUndoMeta constructor order: project, focused
   * editor, actions, forced-global flag.
   */
  private fun toModel(undoMeta: UndoMeta): RdUndoMeta {
    return RdUndoMeta(
      undoMeta.undoProject()?.let { toModel(it) },
      undoMeta.focusedEditor().toModel(),
      undoMeta.undoableActions().mapNotNull { toModel(it) },
      undoMeta.isForcedGlobal()
    )
  }

  /**
   * Unlike the outgoing side, every incoming action is kept here, even when its affected documents
   * resolve to null.
   */
  private fun fromModel(model: RdUndoMeta): UndoMeta {
    return UndoMeta.create(
      model.undoProjectId?.fromModel(), model.fileEditorId.fromModel(), model.undoableActions.map { fromModel(it) }, model.isForcedGlobal
    )
  }

  /**
   * The two editor constants are compared first, so they get their dedicated ids before any type
   * branch is tried. A Document with no file id gives null, and any other object becomes a
   * synthetic string id.
   */
  private fun groupIdToModel(commandGroupId: Any): RdCmdGroupId? {
    return when (commandGroupId) {
      EditorActionUtil.EDIT_COMMAND_GROUP -> RdEdtGroupId()
      EditorActionUtil.DELETE_COMMAND_GROUP -> RdDelGroupId()
      is DocCommandGroupId -> null // DocCommandGroupId is not transferred
      is String -> RdStringGroupId(commandGroupId)
      is Int -> RdIntGroupId(commandGroupId)
      is Document -> getRdDocGroupId(commandGroupId)
      else -> getSyntheticGroupId(commandGroupId)
    }
  }

  /**
   * Synthetic ids come back as plain strings, not the original objects, and a document id whose
   * file or document no longer exists gives null.
   */
  private fun fromModel(groupId: RdCmdGroupId): Any? {
    return when (groupId) {
      is RdEdtGroupId -> EditorActionUtil.EDIT_COMMAND_GROUP
      is RdDelGroupId -> EditorActionUtil.DELETE_COMMAND_GROUP
      is RdStringGroupId -> groupId.groupId
      is RdIntGroupId -> groupId.groupId
      is RdDocGroupId -> getDocument(groupId.fileId)
      else -> throw IllegalArgumentException("Unknown command group id: $groupId")
    }
  }

  /**
   * Prefers the reference's file; otherwise looks up the file of its document, and gives null when
   * neither exists.
   */
  protected fun getFileId(docRef: DocumentReference): RdFileId? {
    docRef.file?.let { return it.toModel() }
    val document = docRef.document ?: return null
    return FileDocumentManager.getInstance().getFile(document)?.toModel()
  }

  /**
   * The document lookup runs inside a blocking read action.
   */
  private fun getDocument(fileId: RdFileId): Document? {
    return fileId.fromModel()?.let { runReadActionBlocking { FileDocumentManager.getInstance().getDocument(it) } }
  }

  private fun getRdDocGroupId(commandGroupId: Document): RdDocGroupId? {
    return getFileId(commandGroupId)?.let { RdDocGroupId(it) }
  }

  /**
   * Example with the limit of 100: a 150-character string keeps its first 50 and last 50
   * characters, which gives 103 characters before the "@" and the hex hash.
   */
  private fun getSyntheticGroupId(obj: Any): RdCmdGroupId {
    var objString = obj.toString()
    // long string representations are shortened to their head and tail
    if (objString.length > SYNTHETIC_GROUP_ID_MAX_LENGTH) {
      LOG.warn("Synthetic group id for ${obj.javaClass} is too long, it might be a performance issue")
      objString = objString.take(SYNTHETIC_GROUP_ID_MAX_LENGTH / 2) + "..." + objString.takeLast(SYNTHETIC_GROUP_ID_MAX_LENGTH / 2)
    }

    // the identity hash code distinguishes objects with equal string representations
    val hashCode = Integer.toHexString(System.identityHashCode(obj))
    return RdStringGroupId("$objString@$hashCode")
  }

  /**
   * Document overload of getFileId, used for document group ids.
   */
  private fun getFileId(document: Document): RdFileId? {
    return FileDocumentManager.getInstance().getFile(document)?.toModel()
  }

  /**
   * A null id, or one that the hook cannot resolve, gives null.
   */
  private fun getDocRef(fileId: RdFileId?): DocumentReference? {
    return fileId?.fromModel()?.let { DocumentReferenceManager.getInstance().create(it) }
  }

  /**
   * For example, with prefix "X", the name "Paste" is sent as "XPaste".
   */
  private fun toModel(commandName: String): RdCommandName {
    return RdCommandName("$commandNamePrefix$commandName")
  }

  private fun fromModel(commandName: RdCommandName): String {
    return commandName.name
  }

  /**
   * Both enum mappings are exhaustive when expressions, so a new constant must be added to both
   * functions before the code compiles.
   */
  private fun toModel(actionType: UndoableActionType): RdUndoableActionType {
    return when (actionType) {
      UndoableActionType.START_MARK -> RdUndoableActionType.START_MARK
      UndoableActionType.FINISH_MARK -> RdUndoableActionType.FINISH_MARK
      UndoableActionType.MENTION_ONLY -> RdUndoableActionType.MENTION_ONLY
      UndoableActionType.EDITOR_CHANGE -> RdUndoableActionType.EDITOR_CHANGE
      UndoableActionType.NON_UNDOABLE -> RdUndoableActionType.NON_UNDOABLE
      UndoableActionType.GLOBAL -> RdUndoableActionType.GLOBAL
      UndoableActionType.OTHER -> RdUndoableActionType.OTHER
    }
  }

  private fun fromModel(actionType: RdUndoableActionType): UndoableActionType {
    return when (actionType) {
      RdUndoableActionType.START_MARK -> UndoableActionType.START_MARK
      RdUndoableActionType.FINISH_MARK -> UndoableActionType.FINISH_MARK
      RdUndoableActionType.MENTION_ONLY -> UndoableActionType.MENTION_ONLY
      RdUndoableActionType.EDITOR_CHANGE -> UndoableActionType.EDITOR_CHANGE
      RdUndoableActionType.NON_UNDOABLE -> UndoableActionType.NON_UNDOABLE
      RdUndoableActionType.GLOBAL -> UndoableActionType.GLOBAL
      RdUndoableActionType.OTHER -> UndoableActionType.OTHER
    }
  }

  /**
   * The same one-to-one mapping for confirmation policies, kept in step with fromModel below.
   */
  private fun toModel(policy: UndoConfirmationPolicy): RdUndoConfirmationPolicy {
    return when (policy) {
      UndoConfirmationPolicy.DEFAULT -> RdUndoConfirmationPolicy.DEFAULT
      UndoConfirmationPolicy.REQUEST_CONFIRMATION -> RdUndoConfirmationPolicy.REQUEST_CONFIRMATION
      UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION -> RdUndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION
    }
  }

  private fun fromModel(policy: RdUndoConfirmationPolicy): UndoConfirmationPolicy {
    return when (policy) {
      RdUndoConfirmationPolicy.DEFAULT -> UndoConfirmationPolicy.DEFAULT
      RdUndoConfirmationPolicy.REQUEST_CONFIRMATION -> UndoConfirmationPolicy.REQUEST_CONFIRMATION
      RdUndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION -> UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION
    }
  }

  companion object {
    /**
     * Length above which a synthetic group id string is shortened to its head and tail.
     */
    private const val SYNTHETIC_GROUP_ID_MAX_LENGTH = 100

    private val LOG = logger<RdCmdModelSupport>()
  }
}
