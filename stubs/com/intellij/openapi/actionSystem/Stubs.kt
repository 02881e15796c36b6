// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.util.BitUtil
import com.intellij.util.SmartFMap
import javax.swing.Icon

// Flags and client properties live in the private fields myFlags and myUserMap, which the project reads through VarHandles
class Presentation() {
  private var myFlags: Int = IS_ENABLED or IS_VISIBLE
  private var myUserMap: SmartFMap<String, Any> = SmartFMap.emptyMap()
  private var myText: String? = null

  constructor(text: String?) : this() {
    this.text = text
  }

  // The text as set, with its mnemonic mark ('_' before the mnemonic character)
  val textWithMnemonic: String? get() = myText

  var text: String?
    get() = myText?.replaceFirst("_", "")
    set(value) {
      myText = value
    }

  var description: String? = null
  var icon: Icon? = null

  var isEnabled: Boolean
    get() = BitUtil.isSet(myFlags, IS_ENABLED)
    set(value) {
      myFlags = BitUtil.set(myFlags, IS_ENABLED, value)
    }

  var isVisible: Boolean
    get() = BitUtil.isSet(myFlags, IS_VISIBLE)
    set(value) {
      myFlags = BitUtil.set(myFlags, IS_VISIBLE, value)
    }

  val isTemplate: Boolean get() = BitUtil.isSet(myFlags, IS_TEMPLATE)

  // Client properties are kept under the key's string
  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = myUserMap[key.toString()] as T?

  fun <T> putClientProperty(key: Key<T>, value: T?) = putClientProperty(key.toString(), value)

  fun getClientProperty(key: String): Any? = myUserMap[key]

  fun putClientProperty(key: String, value: Any?) {
    myUserMap = if (value == null) myUserMap.minus(key) else myUserMap.plus(key, value)
  }

  // A non-template copy sharing the text, description, icon and properties
  fun clone(): Presentation = Presentation().also {
    it.myFlags = BitUtil.set(myFlags, IS_TEMPLATE, false)
    it.myUserMap = myUserMap
    it.myText = myText
    it.description = description
    it.icon = icon
  }

  companion object {
    private const val IS_ENABLED = 1
    private const val IS_VISIBLE = 2
    private const val IS_TEMPLATE = 4096

    @JvmStatic
    fun newTemplatePresentation(): Presentation = Presentation().also { it.myFlags = it.myFlags or IS_TEMPLATE }
  }
}

open class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation.newTemplatePresentation().also {
    it.text = text
    it.description = description
    it.icon = icon
  }

  /**
   * Always false in this stub, unlike the platform, where an action implementing DumbAware reports
   * true.
   */
  open val isDumbAware: Boolean get() = false

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}

// An action holding others
abstract class ActionGroup : AnAction()

// Action ids; registerAction/unregisterAction are the stand-in way to register actions
class ActionManager {
  private val actions = HashMap<String, AnAction>()
  private val ids = HashMap<AnAction, String>()

  fun getAction(id: String): AnAction? = synchronized(this) { actions[id] }

  fun getId(action: AnAction): String? = synchronized(this) { ids[action] }

  fun registerAction(id: String, action: AnAction) = synchronized(this) {
    check(id !in actions) { "Action id $id is already registered" }
    actions[id] = action
    ids[action] = id
  }

  fun unregisterAction(id: String) = synchronized(this) {
    actions.remove(id)?.let { ids.remove(it) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ApplicationManager.getApplication().service()
  }
}
