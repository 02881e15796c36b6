// Stand-in of the host platform, written from this project's callers.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

// A colour with a light and a dark variant (the light one is its value), or a colour named by a theme key
open class JBColor private constructor(regular: Color, val darkVariant: Color?, val name: String?, val defaultColor: Color?) : Color(regular.rgb, true) {
  /**
   * The light value is used even under a dark theme, unlike the platform's JBColor, which switches
   * to the dark one.
   */
  constructor(regular: Color, dark: Color) : this(regular, dark, null, null)
  constructor(rgb: Int, darkRgb: Int) : this(Color(rgb), Color(darkRgb))

  companion object {
    @JvmField val BLACK = JBColor(Color.BLACK, Color(0xBBBBBB))
    @JvmField val black = BLACK
    @JvmField val GRAY = JBColor(Color.GRAY, Color.GRAY)
    @JvmField val gray = GRAY

    // The theme's colour for name (UIManager), else the default
    @JvmStatic
    fun namedColor(name: String, defaultColor: Color): JBColor = JBColor(UIManager.getColor(name) ?: defaultColor, null, name, defaultColor)

    @JvmStatic
    fun namedColor(name: String): JBColor = JBColor(UIManager.getColor(name) ?: BLACK, null, name, null)
  }
}

object Gray {
  @JvmField val x00 = Color(0, 0, 0)
  @JvmField val xFF = Color(255, 255, 255)
}

object LightColors {
  @JvmField val GREEN = Color(0xD0F0D0)
}

object ColorUtil {
  // "RRGGBB", "RRGGBBAA" or "RGB", with or without '#'; anything else throws IllegalArgumentException
  @JvmStatic
  fun fromHex(str: String): Color {
    val hex = str.removePrefix("#")
    require(hex.all { it.isLetterOrDigit() }) { "Not a hex color: $str" }
    val value = hex.toLong(16)
    return when (hex.length) {
      3 -> Color((value shr 8 and 0xF).toInt() * 17, (value shr 4 and 0xF).toInt() * 17, (value and 0xF).toInt() * 17)
      6 -> Color(value.toInt())
      8 -> Color((value shr 24 and 0xFF).toInt(), (value shr 16 and 0xFF).toInt(), (value shr 8 and 0xFF).toInt(), (value and 0xFF).toInt())
      else -> throw IllegalArgumentException("Not a hex color: $str")
    }
  }
}
