/*
 * Color values the protocol carries: plain RGB or RGBA channels, a light and dark pair, a theme
 * color taken from the fixed ColorId list, or a named color with an optional default. Color keys
 * carry an external name and an optional default. IdeaColorKey can also point to a fallback key.
 */
package com.jetbrains.rd.ide.model

abstract class AbstractColor

data class RgbColor(val red: Int, val green: Int, val blue: Int) : AbstractColor()

data class RgbaColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) : AbstractColor()

/**
 * Each half can be any color form, including another pair.
 */
data class DualColor(val lightColor: AbstractColor, val darkColor: AbstractColor) : AbstractColor()

data class ThemeColorId(val id: ColorId) : AbstractColor()

// A color the theme resolves by name
data class NamedColor(val name: String, val defaultColor: AbstractColor?) : AbstractColor()

enum class ColorId {
  DefaultForeground,
  Gray,
  LabelForeground,
  LabelForegroundBrighter,
  LabelDisabled,
  ListBackground,
  InformationHint,
  ErrorHint,
  WarningHint,
  QuestionHint,
  BalloonBorder,
  PopupInformationBg,
  PopupWarningBg,
  PopupErrorBg,
  Success
}

abstract class ColorKeyModel {
  abstract val externalName: String
  abstract val defaultColor: AbstractColor?
}

data class IdeaColorKey(
  val fallback: ColorKeyModel?,
  override val externalName: String,
  override val defaultColor: AbstractColor?
) : ColorKeyModel()
