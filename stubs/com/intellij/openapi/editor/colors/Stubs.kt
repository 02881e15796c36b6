// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.awt.Color

// Keys are registered by external name: creating one with a known name gives the registered key
class ColorKey private constructor(val externalName: String) {
  var defaultColor: Color? = null
    private set
  var fallbackColorKey: ColorKey? = null
    private set

  override fun toString(): String = externalName

  companion object {
    private val registry = HashMap<String, ColorKey>()

    @JvmStatic
    fun createColorKey(externalName: String): ColorKey = synchronized(registry) { registry.getOrPut(externalName) { ColorKey(externalName) } }

    // A registered key without a default colour takes this one
    @JvmStatic
    fun createColorKey(externalName: String, defaultColor: Color?): ColorKey = synchronized(registry) {
      createColorKey(externalName).also { if (it.defaultColor == null) it.defaultColor = defaultColor }
    }

    // A registered key without a fallback takes this one
    @JvmStatic
    fun createColorKeyWithFallback(externalName: String, fallbackColorKey: ColorKey?): ColorKey = synchronized(registry) {
      createColorKey(externalName).also { if (it.fallbackColorKey == null) it.fallbackColorKey = fallbackColorKey }
    }
  }
}

// Colours set on the scheme; a key without one takes its default colour, then its fallback key's colour
open class EditorColorsScheme {
  private val colors = HashMap<ColorKey, Color?>()

  open fun getColor(key: ColorKey): Color? {
    synchronized(colors) { if (key in colors) return colors[key] }
    return key.defaultColor ?: key.fallbackColorKey?.let { getColor(it) }
  }

  open fun setColor(key: ColorKey, color: Color?) = synchronized(colors) { colors[key] = color }
}

class EditorColorsManager {
  val globalScheme: EditorColorsScheme = EditorColorsScheme()

  companion object {
    @JvmStatic
    fun getInstance(): EditorColorsManager = ApplicationManager.getApplication().service()
  }
}
