/*
 * Converts between the protocol's color models and IntelliJ Color and ColorKey objects through one
 * application-level service. ThemeColorId is resolved from a fixed table, NamedColor through
 * JBColor.namedColor, and ColorKeyModel through a ColorKeysStorage that pairs models with
 * registered keys, read from an editor scheme. The top-level extension functions fetch the service
 * and delegate to it, so both directions of conversion share one storage. Color.toModel goes the
 * other way: named JBColors become NamedColor, unnamed JBColors DualColor, and any other Color
 * RgbaColor.
 */
package com.jetbrains.rd.platform.colors

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.ui.MessageType
import com.intellij.ui.ColorUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.LightColors
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.ide.model.ColorId
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.DualColor
import com.jetbrains.rd.ide.model.NamedColor
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.ide.model.ThemeColorId
import java.awt.Color
import java.util.HashMap

@Service
class ColorHost {
  private val colorKeyStorage = ColorKeysStorage()

  private val namedColorCache: HashMap<String, Color> = HashMap()

  /**
   * The table's colors are evaluated once, when the service is constructed.
   */
  private val enumMap = mapOf(
    ColorId.DefaultForeground to JBColor.black,
    ColorId.Gray to JBColor.gray,
    ColorId.LabelForeground to UIUtil.getLabelForeground(),
    ColorId.LabelForegroundBrighter to JBColor(Gray.x00, Gray.xFF),
    ColorId.LabelDisabled to UIUtil.getLabelDisabledForeground(),
    ColorId.ListBackground to UIUtil.getListBackground(),
    ColorId.InformationHint to HintUtil.getInformationColor(),
    ColorId.ErrorHint to HintUtil.getErrorColor(),
    ColorId.WarningHint to HintUtil.getWarningColor(),
    ColorId.QuestionHint to HintUtil.getQuestionColor(),
    ColorId.BalloonBorder to JBUI.CurrentTheme.Tooltip.borderColor(),
    ColorId.PopupInformationBg to MessageType.INFO.popupBackground,
    ColorId.PopupWarningBg to MessageType.WARNING.popupBackground,
    ColorId.PopupErrorBg to MessageType.ERROR.popupBackground,
    ColorId.Success to LightColors.GREEN)

  /**
   * An id missing from the table is logged as an error and resolves to black rather than throwing.
   */
  fun getColor(colorId: ThemeColorId): Color {
    val id = colorId.id
    val color = enumMap[id]
    if (color == null) {
      logger.error("Can't resolve color by enum: $colorId")
      return JBColor.BLACK
    }
    return color
  }

  /**
   * On a cache miss the model's default, converted recursively through toColor, becomes the named
   * color's fallback; without a default the name alone is used.
   */
  fun getColor(model: NamedColor): Color {
    val value = namedColorCache[model.name]
    return if (value == null) {
      val color = model.defaultColor?.toColor()
      if (color != null) JBColor.namedColor(model.name, color)
      else JBColor.namedColor(model.name)
    } else value
  }

  fun getColorKey(model: ColorKeyModel): ColorKey {
    return colorKeyStorage.getColorKey(model)
  }

  /**
   * Returns null when the scheme has no color for the registered key.
   */
  fun getColor(model: ColorKeyModel, colorScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme): Color? {
    return colorScheme.getColor(getColorKey(model))
  }

  fun getColorKeyModel(key: ColorKey): ColorKeyModel {
    return colorKeyStorage.getModel(key)
  }

  companion object {
    private val logger = Logger.getInstance(ColorHost::class.java)

    /**
     * A missing service is reported with its class loader and current client id, to tell
     * class-loading problems apart.
     */
    fun getInstance(): ColorHost {
      val service = ColorHost::class.java
      return ApplicationManager.getApplication().getService(service)
             ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}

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
 * DualColor converts each side recursively, so its light and dark sides may themselves be any
 * supported subtype.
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
 * Example: a plain Color(255, 0, 0) is not a JBColor and becomes RgbaColor(255, 0, 0, 255). An
 * unnamed JBColor without a dark variant gets the same RgbaColor on both sides.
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
 * Malformed input makes ColorUtil.fromHex throw IllegalArgumentException, which turns into null.
 * Example: "ff0000" gives RgbaColor(255, 0, 0, 255).
 */
fun parseHtmlColor(color: String): AbstractColor? =
  try {
    ColorUtil.fromHex(color).toModel()
  }
  catch (ex: IllegalArgumentException) {
    null
  }

/**
 * Alpha is carried over, so translucent colors keep their transparency in the model.
 */
private fun Color.toRgbaColor(): RgbaColor =
  RgbaColor(red, green, blue, alpha)
