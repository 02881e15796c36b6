/*
 * Tests conversions between AWT and JBColor colours and the rd model. A plain Color becomes
 * RgbaColor, a light/dark JBColor becomes DualColor, and a named colour becomes NamedColor, which
 * keeps its name when converted back. A theme id resolves to a platform colour, and parseHtmlColor
 * reads "#rrggbb" or gives null. The second test converts ColorKey fallback chains to nested
 * IdeaColorKey values and back, getting the same instances again.
 */
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.ui.JBColor
import com.intellij.ui.LightColors
import com.jetbrains.rd.ide.model.ColorId
import com.jetbrains.rd.ide.model.DualColor
import com.jetbrains.rd.ide.model.IdeaColorKey
import com.jetbrains.rd.ide.model.NamedColor
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.ide.model.ThemeColorId
import java.awt.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ColorsTest {
  @Test
  fun `colours travel to the model and back`() {
    assertEquals(RgbaColor(1, 2, 3, 4), Color(1, 2, 3, 4).toModel())
    assertEquals(Color(1, 2, 3, 4), RgbaColor(1, 2, 3, 4).toColor())
    // The first JBColor argument (white) becomes the first DualColor colour and the second (black)
    // becomes the second.
    assertEquals(DualColor(RgbaColor(255, 255, 255, 255), RgbaColor(0, 0, 0, 255)), JBColor(Color.WHITE, Color.BLACK).toModel())

    val named = JBColor.namedColor("Test.namedColor", Color.RED).toModel()
    assertEquals(NamedColor("Test.namedColor", RgbaColor(255, 0, 0, 255)), named)
    assertEquals(Color.RED.rgb, named.toColor().rgb)
    // Converting back gives a JBColor that still carries the name, not only the RGB value.
    assertEquals("Test.namedColor", (named.toColor() as JBColor).name)

    assertEquals(LightColors.GREEN, ThemeColorId(ColorId.Success).toColor())
    assertEquals(RgbaColor(0x12, 0x34, 0x56, 255), parseHtmlColor("#123456"))
    // Five hex digits give null instead of a partial colour.
    assertNull(parseHtmlColor("#12345"))
    assertNull(parseHtmlColor("not a colour"))
  }

  @Test
  fun `colour keys keep their fallback chains both ways`() {
    val base = ColorKey.createColorKey("TEST_BASE_KEY", Color.BLUE)
    val derived = ColorKey.createColorKeyWithFallback("TEST_DERIVED_KEY", base)
    val model = derived.toModel()
    // The derived key has no colour of its own, so its model holds null and nests the base key,
    // which carries blue.
    assertEquals(IdeaColorKey(IdeaColorKey(null, "TEST_BASE_KEY", RgbaColor(0, 0, 255, 255)), "TEST_DERIVED_KEY", null), model)
    assertSame(derived, model.toKey())
    // toColor follows the fallback: the derived level is null, so the base level's blue is used.
    assertEquals(Color.BLUE, model.toColor())

    val chain = IdeaColorKey(IdeaColorKey(null, "TEST_NEW_BASE_KEY", RgbaColor(0, 255, 0, 255)), "TEST_NEW_KEY", null)
    // This chain exists only as a model; toKey creates keys for it and links the fallback to the
    // new base key.
    val key = chain.toKey()
    assertEquals("TEST_NEW_BASE_KEY", key.fallbackColorKey?.externalName)
    assertEquals(Color.GREEN, chain.toColor())
    // Converting the created key back gives the identical model instance, not a new equal one.
    assertSame(chain, key.toModel())
  }
}
