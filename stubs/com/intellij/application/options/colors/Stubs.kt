// Stand-in of the host platform, written from this project's callers.
package com.intellij.application.options.colors

import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage

object ColorSettingsUtil {
  @JvmStatic
  fun getAllColorDescriptors(page: ColorSettingsPage): List<ColorDescriptor> = page.colorDescriptors.toList()
}
