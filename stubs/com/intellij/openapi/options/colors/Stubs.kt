// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.extensions.ExtensionPointName

class ColorDescriptor(val displayName: String, val key: ColorKey)

interface ColorSettingsPage {
  val colorDescriptors: Array<ColorDescriptor>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ColorSettingsPage> = ExtensionPointName.create("com.intellij.colorSettingsPage")
  }
}
