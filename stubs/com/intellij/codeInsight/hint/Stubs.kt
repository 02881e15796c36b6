// Stand-in of the host platform, written from this project's callers.
package com.intellij.codeInsight.hint

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.JBColor
import java.awt.Color

class HintManagerImpl {
  // Marks actions that leave open hints alone.
  interface ActionToIgnore

  companion object {
    @JvmStatic
    fun isActionToIgnore(action: AnAction): Boolean = action is ActionToIgnore
  }
}

object HintUtil {
  @JvmStatic
  fun getInformationColor(): Color = JBColor(Color(0xF7F7F7), Color(0x4B4D4D))

  @JvmStatic
  fun getErrorColor(): Color = JBColor(Color(0xFFDCDC), Color(0x5E4D52))

  @JvmStatic
  fun getWarningColor(): Color = JBColor(Color(0xFFF8DC), Color(0x5B5341))

  @JvmStatic
  fun getQuestionColor(): Color = JBColor(Color(0xB5D0FB), Color(0x376C89))
}
