/*
 * Converts Swing icons to and from IconModel, which holds a width, a height and the ARGB pixels
 * row by row.
 */
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

// The icon painted at its own size; null for an icon with no area
fun Icon.toModel(): IconModel? {
  val width = iconWidth
  val height = iconHeight
  // BufferedImage rejects sizes of zero or less, so such icons give null instead.
  if (width <= 0 || height <= 0) return null
  val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  val graphics = image.createGraphics()
  try {
    paintIcon(null, graphics, 0, 0)
  }
  finally {
    graphics.dispose()
  }
  // The scan width equals the image width, so argb holds width times height ints; a 2x1 icon gives
  // two entries.
  return IconModel(width, height, image.getRGB(0, 0, width, height, null, 0, width))
}

fun IconModel.fromModel(): Icon {
  val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  // argb must hold at least width times height values, or setRGB throws.
  image.setRGB(0, 0, width, height, argb, 0, width)
  return ImageIcon(image)
}
