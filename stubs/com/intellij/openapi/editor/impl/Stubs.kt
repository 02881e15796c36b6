// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.CaretState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.CaretActionListener
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.util.LocalTimeCounter
import java.awt.BorderLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

private fun <T> MutableList<T>.addUntil(listener: T, parentDisposable: Disposable) {
  add(listener)
  Disposer.register(parentDisposable, object : Disposable {
    override fun dispose() {
      remove(listener)
    }
  })
}

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private var myText = text.toString()
  private var readOnly = false
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override val text: String get() = myText
  override val textLength: Int get() = myText.length
  override val charsSequence: CharSequence get() = myText
  override val isWritable: Boolean get() = !readOnly
  override var modificationStamp: Long = LocalTimeCounter.currentTime()
    private set

  // Switching bulk mode on or off notifies the listeners.
  override var isInBulkUpdate: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      for (l in orderedListeners()) if (value) l.bulkUpdateStarting(this) else l.bulkUpdateFinished(this)
    }

  override val lineCount: Int get() = myText.count { it == '\n' } + 1
  override fun getLineNumber(offset: Int): Int = (0 until offset).count { myText[it] == '\n' }
  override fun getLineStartOffset(line: Int): Int {
    var start = 0
    repeat(line) { start = myText.indexOf('\n', start) + 1 }
    return start
  }
  override fun getLineEndOffset(line: Int): Int =
    getLineStartOffset(line).let { myText.indexOf('\n', it) }.let { if (it < 0) myText.length else it }

  override fun getText(range: TextRange): String = myText.substring(range.startOffset, range.endOffset)

  override fun setReadOnly(isReadOnly: Boolean) {
    readOnly = isReadOnly
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) =
    replaceString(startOffset, endOffset, startOffset, s, LocalTimeCounter.currentTime(), false)

  // The whole text is replaced in one event flagged as such.
  override fun setText(text: CharSequence) = replaceString(0, textLength, 0, text, LocalTimeCounter.currentTime(), true)

  // Unless the whole text is replaced, the event covers only the changed part: the common prefix and suffix of the
  // old and new text are trimmed, while the event's initial offsets keep the requested range.
  fun replaceString(startOffset: Int, endOffset: Int, moveOffset: Int, s: CharSequence, newModificationStamp: Long, wholeTextReplaced: Boolean) {
    // A read-only document fails here with IllegalStateException, whereas the platform throws its
    // read-only modification exception; write access is not checked here, though the platform
    // requires it for any change.
    check(!readOnly) { "Document is read-only" }
    val oldText = myText.substring(startOffset, endOffset)
    // Text containing \r is taken as it is, while the platform rejects line separators other than
    // \n.
    val newText = s.toString()
    if (oldText == newText && !wholeTextReplaced) return
    var prefix = 0
    var suffix = 0
    if (!wholeTextReplaced) {
      val common = minOf(oldText.length, newText.length)
      while (prefix < common && oldText[prefix] == newText[prefix]) prefix++
      while (suffix < common - prefix && oldText[oldText.length - 1 - suffix] == newText[newText.length - 1 - suffix]) suffix++
    }
    val offset = startOffset + prefix
    val event = DocumentEventImpl(this, offset, oldText.substring(prefix, oldText.length - suffix),
                                  newText.substring(prefix, newText.length - suffix), modificationStamp, wholeTextReplaced,
                                  startOffset, endOffset - startOffset, if (moveOffset == startOffset) offset else moveOffset)
    val ordered = orderedListeners()
    ordered.forEach { it.beforeDocumentChange(event) }
    myText = myText.substring(0, startOffset) + newText + myText.substring(endOffset)
    modificationStamp = newModificationStamp
    ordered.forEach { it.documentChanged(event) }
  }

  private fun orderedListeners(): List<DocumentListener> =
    listeners.filterIsInstance<PrioritizedDocumentListener>().sortedBy { it.getPriority() } +
    listeners.filter { it !is PrioritizedDocumentListener }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) =
    listeners.addUntil(listener, parentDisposable)

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }
}

// A headless editor: fixed line height and column width, no painting.
class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val virtualFile: VirtualFile? = null,
  override val isViewer: Boolean = false,
) : UserDataHolderBase(), EditorEx {
  private val columnWidth = 8
  override val lineHeight: Int = 16
  override val caretModel = CaretModelImpl(this)
  override val selectionModel = SelectionModelImpl(this)
  override val scrollingModel = ScrollingModelImpl(this)
  override val settings = SettingsImpl()
  override val contentComponent: JComponent = JPanel()
  override val component: JComponent = JPanel(BorderLayout()).apply { add(contentComponent) }
  override var isDisposed: Boolean = false
    private set

  private val focusListeners = CopyOnWriteArrayList<FocusChangeListener>()

  // Carets and selections follow the text, before the plain document listeners run.
  private val documentListener = object : PrioritizedDocumentListener {
    override fun getPriority(): Int = 50
    override fun documentChanged(event: DocumentEvent) = caretModel.shift(event)
  }

  init {
    document.addDocumentListener(documentListener)
    contentComponent.addFocusListener(object : FocusListener {
      override fun focusGained(e: FocusEvent) = focusListeners.forEach { it.focusGained(this@EditorImpl) }
      override fun focusLost(e: FocusEvent) = focusListeners.forEach { it.focusLost(this@EditorImpl) }
    })
  }

  fun release() {
    isDisposed = true
    document.removeDocumentListener(documentListener)
  }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    // Tabs are not expanded: in "\tx", offset 1 gives column 1 here, while the platform counts a
    // tab as reaching the next tab stop, giving column 4 with a tab size of 4.
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  override fun logicalPositionToOffset(pos: LogicalPosition): Int {
    if (pos.line >= document.lineCount) return document.textLength
    return minOf(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line))
  }

  override fun logicalPositionToXY(pos: LogicalPosition): Point = Point(pos.column * columnWidth, pos.line * lineHeight)

  override fun xyToLogicalPosition(p: Point): LogicalPosition =
    LogicalPosition(maxOf(0, p.y) / lineHeight, maxOf(0, p.x) / columnWidth)

  override fun reinitSettings() {
    val codeStyle = CodeStyleSettingsManager.getInstance(project)
    settings.tabSize = codeStyle.tabSize
    settings.isUseTabCharacter = codeStyle.useTabCharacter
  }

  override fun addFocusListener(listener: FocusChangeListener, parentDisposable: Disposable) =
    focusListeners.addUntil(listener, parentDisposable)
}

class SettingsImpl : EditorSettings {
  override var rightMargin = 120
  override var tabSize = 4
  override var isUseTabCharacter = false
}

class CaretImpl internal constructor(override val editor: EditorImpl, offset: Int) : UserDataHolderBase(), Caret {
  override val caretModel: CaretModel get() = editor.caretModel
  override var isValid = true
    internal set
  override var offset = offset
    private set
  override var selectionStart = offset
    private set
  override var selectionEnd = offset
    private set

  override val logicalPosition: LogicalPosition get() = editor.offsetToLogicalPosition(offset)

  override fun hasSelection(): Boolean = selectionStart != selectionEnd

  override fun moveToOffset(offset: Int) {
    val newOffset = offset.coerceIn(0, editor.document.textLength)
    if (newOffset == this.offset) return
    val old = logicalPosition
    // An empty selection stays at the caret
    if (!hasSelection()) {
      selectionStart = newOffset
      selectionEnd = newOffset
    }
    this.offset = newOffset
    editor.caretModel.fire { it.caretPositionChanged(CaretEvent(this, old, logicalPosition)) }
  }

  override fun setSelection(startOffset: Int, endOffset: Int) {
    val old = TextRange(selectionStart, selectionEnd)
    val new = TextRange(minOf(startOffset, endOffset), maxOf(startOffset, endOffset))
    if (old == new) return
    selectionStart = new.startOffset
    selectionEnd = new.endOffset
    editor.selectionModel.fire(SelectionEvent(editor, old, new))
  }

  override fun removeSelection() = setSelection(offset, offset)

  internal fun shift(e: DocumentEvent) {
    fun shifted(o: Int) = when {
      o <= e.offset -> o
      o >= e.offset + e.oldLength -> o + e.newLength - e.oldLength
      else -> e.offset
    }
    offset = shifted(offset)
    selectionStart = shifted(selectionStart)
    selectionEnd = shifted(selectionEnd)
  }

  override fun toString(): String = "Caret[offset=$offset, selection=$selectionStart-$selectionEnd]"
}

class CaretModelImpl internal constructor(private val editor: EditorImpl) : CaretModel {
  private val carets = mutableListOf(CaretImpl(editor, 0))
  private val listeners = CopyOnWriteArrayList<CaretListener>()
  private val actionListeners = CopyOnWriteArrayList<CaretActionListener>()

  override var primaryCaret: Caret = carets[0]
    private set
  override val allCarets: List<Caret> get() = carets.sortedBy { it.offset }
  override val caretCount: Int get() = carets.size

  override fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)

  // No caret is added where one already is.
  override fun addCaret(pos: LogicalPosition, makePrimary: Boolean): Caret? {
    val offset = editor.logicalPositionToOffset(pos)
    if (carets.any { it.offset == offset }) return null
    return add(offset, makePrimary)
  }

  private fun add(offset: Int, makePrimary: Boolean): CaretImpl {
    val caret = CaretImpl(editor, offset)
    carets += caret
    if (makePrimary) primaryCaret = caret
    fire { it.caretAdded(CaretEvent(caret, caret.logicalPosition, caret.logicalPosition)) }
    return caret
  }

  // The last caret cannot be removed.
  override fun removeCaret(caret: Caret): Boolean {
    if (carets.size == 1 || !carets.remove(caret)) return false
    (caret as CaretImpl).isValid = false
    if (primaryCaret === caret) primaryCaret = carets.last()
    fire { it.caretRemoved(CaretEvent(caret, caret.logicalPosition, caret.logicalPosition)) }
    return true
  }

  // Carets are reused in the order they were added; the last state's caret becomes the primary one.
  override fun setCaretsAndSelections(caretStates: List<CaretState>) {
    while (carets.size > maxOf(1, caretStates.size)) removeCaret(carets.last())
    caretStates.forEachIndexed { i, state ->
      val caret = carets.getOrNull(i) ?: add(0, false)
      state.caretPosition?.let { caret.moveToOffset(editor.logicalPositionToOffset(it)) }
      val start = state.selectionStart
      val end = state.selectionEnd
      if (start != null && end != null) caret.setSelection(editor.logicalPositionToOffset(start), editor.logicalPositionToOffset(end))
      else caret.removeSelection()
    }
    if (caretStates.isNotEmpty()) primaryCaret = carets[caretStates.lastIndex]
  }

  // Caret action listeners are told before the first caret and after the last one.
  override fun runForEachCaret(action: (Caret) -> Unit) {
    actionListeners.forEach { it.beforeAllCaretsAction() }
    try {
      allCarets.forEach(action)
    }
    finally {
      actionListeners.forEach { it.afterAllCaretsAction() }
    }
  }

  override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) = listeners.addUntil(listener, parentDisposable)

  override fun addCaretActionListener(listener: CaretActionListener, parentDisposable: Disposable) =
    actionListeners.addUntil(listener, parentDisposable)

  internal fun fire(action: (CaretListener) -> Unit) = listeners.forEach(action)

  /**
   * Carets that a change pushes onto the same offset stay as separate carets here, while the
   * platform merges overlapping carets and selections.
   */
  internal fun shift(e: DocumentEvent) = carets.forEach { it.shift(e) }
}

// Works on the primary caret.
class SelectionModelImpl internal constructor(private val editor: EditorImpl) : SelectionModel {
  private val listeners = CopyOnWriteArrayList<SelectionListener>()
  private val caret get() = editor.caretModel.primaryCaret

  override val selectionStart: Int get() = caret.selectionStart
  override val selectionEnd: Int get() = caret.selectionEnd
  override fun hasSelection(): Boolean = caret.hasSelection()
  override fun setSelection(startOffset: Int, endOffset: Int) = caret.setSelection(startOffset, endOffset)
  override fun removeSelection() = caret.removeSelection()

  override fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) =
    listeners.addUntil(listener, parentDisposable)

  internal fun fire(e: SelectionEvent) = listeners.forEach { it.selectionChanged(e) }
}

class ScrollingModelImpl internal constructor(private val editor: EditorImpl) : ScrollingModel {
  private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()

  override var visibleArea: Rectangle = Rectangle()
    get() = Rectangle(field)
    set(value) {
      val old = field
      if (old == value) return
      field = Rectangle(value)
      listeners.forEach { it.visibleAreaChanged(VisibleAreaEvent(editor, old, Rectangle(value))) }
    }

  override var isAnimationEnabled = true
    private set

  override fun disableAnimation() {
    isAnimationEnabled = false
  }

  override fun enableAnimation() {
    isAnimationEnabled = true
  }

  // CENTER* put the line in the middle; MAKE_VISIBLE and RELATIVE move only as far as needed.
  override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {
    val p = editor.logicalPositionToXY(pos)
    val area = visibleArea
    val h = editor.lineHeight
    area.y = when {
      scrollType == ScrollType.CENTER || scrollType == ScrollType.CENTER_UP || scrollType == ScrollType.CENTER_DOWN ->
        p.y - (area.height - h) / 2
      p.y < area.y -> p.y
      p.y + h > area.y + area.height -> p.y + h - area.height
      else -> area.y
    }.coerceAtLeast(0)
    if (p.x < area.x) area.x = p.x
    else if (p.x >= area.x + area.width) area.x = p.x - area.width + 1
    // The area is set at once and its listeners are told immediately, whatever isAnimationEnabled
    // says, while the platform may scroll in animated steps.
    visibleArea = area
  }

  override fun scrollToCaret(scrollType: ScrollType) = scrollTo(editor.caretModel.primaryCaret.logicalPosition, scrollType)

  override fun addVisibleAreaListener(listener: VisibleAreaListener) {
    listeners.add(listener)
  }

  override fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable) =
    listeners.addUntil(listener, parentDisposable)

  override fun removeVisibleAreaListener(listener: VisibleAreaListener) {
    listeners.remove(listener)
  }
}
