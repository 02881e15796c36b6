package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.DualColor
import com.jetbrains.rd.ide.model.NamedColor
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.ide.model.ThemeColorId
import java.awt.Color

fun ColorKey.toModel(): ColorKeyModel {
  return ColorHost.getInstance().getColorKeyModel(this)
}

fun ColorKeyModel.toKey(): ColorKey {
  return ColorHost.getInstance().getColorKey(this)
}

fun ColorKeyModel.toColor(colorScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme): Color? {
  return ColorHost.getInstance().getColor(this, colorScheme)
}

/**
 * Nested DualColor parts are converted recursively; any other AbstractColor subtype throws.
 */
fun AbstractColor.toColor(): Color {
  return when (this) {
    is RgbaColor -> Color(red, green, blue, alpha)
    is RgbColor -> Color(red, green, blue)
    is DualColor -> JBColor(lightColor.toColor(), darkColor.toColor())
    is ThemeColorId -> ColorHost.getInstance().getColor(this)
    is NamedColor -> ColorHost.getInstance().getColor(this)
    else -> throw IllegalArgumentException("Unexpected AbstractColor value: $this")
  }
}
/**
 * A JBColor with a name maps to NamedColor so the theme can resolve it; an unnamed one becomes
 * DualColor, reusing the light value when there is no dark variant.
 */
fun Color.toModel(): AbstractColor =
  when {
    this is JBColor -> {
      name?.let { name ->
        NamedColor(name, defaultColor?.toModel())
      } ?: run {
        val lightColor = this.toRgbaColor()
        val darkColor = darkVariant?.toRgbaColor() ?: lightColor
        DualColor(lightColor, darkColor)
      }
    }
    else -> this.toRgbaColor()
  }

/**
 * Returns null instead of throwing when ColorUtil.fromHex rejects the string.
 */
fun parseHtmlColor(color: String): AbstractColor? =
  try {
    ColorUtil.fromHex(color).toModel()
  }
  catch (ex: IllegalArgumentException) {
    null
  }

private fun Color.toRgbaColor(): RgbaColor =
  RgbaColor(red, green, blue, alpha)
