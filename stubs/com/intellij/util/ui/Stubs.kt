// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.EventQueue
import javax.swing.JComponent

object EDT {
  @JvmStatic
  fun isCurrentThreadEdt(): Boolean = EventQueue.isDispatchThread()
}

object UIUtil {
  @JvmStatic
  fun getLabelForeground(): Color = JBColor.namedColor("Label.foreground", JBColor(Color.BLACK, Color(0xBBBBBB)))

  @JvmStatic
  fun getLabelDisabledForeground(): Color = JBColor.namedColor("Label.disabledForeground", JBColor(Color.GRAY, Color(0x777777)))

  // Painted as focused even when it is not the focus owner
  @JvmStatic
  fun markAsFocused(component: JComponent, value: Boolean) = component.putClientProperty("markedAsFocused", value)

  @JvmStatic
  fun getListBackground(): Color = JBColor.namedColor("List.background", JBColor(Color.WHITE, Color(0x3C3F41)))
}

object JBUI {
  object CurrentTheme {
    object Tooltip {
      @JvmStatic
      fun borderColor(): Color = JBColor.namedColor("ToolTip.borderColor", JBColor(0xADADAD, 0x636569))
    }
  }
}
