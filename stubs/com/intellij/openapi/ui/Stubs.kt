// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.ui

import com.intellij.ui.JBColor
import java.awt.Color

class MessageType private constructor(val popupBackground: Color) {
  companion object {
    @JvmField val INFO = MessageType(JBColor(0xE6F0FA, 0x2F3D4E))
    @JvmField val WARNING = MessageType(JBColor(0xFFF6DE, 0x4D4430))
    @JvmField val ERROR = MessageType(JBColor(0xFFE6E6, 0x4E2F2F))
  }
}
