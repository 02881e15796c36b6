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
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.LightColors
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.ColorId
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.NamedColor
import com.jetbrains.rd.ide.model.ThemeColorId
import java.awt.Color
import java.util.HashMap

@Service
class ColorHost {
  private val colorKeyStorage = ColorKeysStorage()

  private val namedColorCache: HashMap<String, Color> = HashMap()

  /**
   * Fixed lookup from ColorId to platform colors; an id missing here falls back to black in
   * getColor.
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
   * Unknown ids are logged as errors and resolve to black rather than failing.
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
   * Checks namedColorCache first; on a miss the named color uses the model default when present,
   * and the result is not stored back.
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
   * Defaults to the global editor scheme; null when the scheme has no color for the key.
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
     * Throws instead of returning null, so callers can rely on a non-null host.
     */
    fun getInstance(): ColorHost {
      val service = ColorHost::class.java
      return ApplicationManager.getApplication().getService(service)
             ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}
