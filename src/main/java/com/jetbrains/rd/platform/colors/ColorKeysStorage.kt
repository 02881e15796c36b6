/*
 * Keeps a two-way cache between ColorKeyModel values and platform ColorKey objects. Before the
 * first model-to-key lookup, every settings page enumerates its color descriptors. Each key is
 * then registered after its fallbacks, down the chain. Key-to-model lookups build IdeaColorKey
 * models recursively along the key's fallback chain. Both directions write to the same map, so a
 * key obtained for a model maps back to that model.
 */
package com.jetbrains.rd.platform.colors

import com.intellij.application.options.colors.ColorSettingsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.util.containers.BidirectionalMap
import com.jetbrains.rd.ide.model.ColorKeyModel
import com.jetbrains.rd.ide.model.IdeaColorKey

class ColorKeysStorage {
  private val keysCache = BidirectionalMap<ColorKeyModel, ColorKey>()

  /**
   * Set only after preloading returns, so a throwing preload is retried on the next lookup.
   */
  private var preloadedPlatformKeys = false

  fun getColorKey(modelKey: ColorKeyModel) : ColorKey {
    if (!preloadedPlatformKeys) {
      preloadPlatformKeys()
      preloadedPlatformKeys = true
    }

    return registerKeysSausage(modelKey)
  }

  /**
   * A cache hit returns the first model paired with the key. On a miss, the model is built with
   * its fallback converted recursively, then cached.
   */
  fun getModel(key: ColorKey) : ColorKeyModel {
    val existingKey = keysCache.getKeysByValue(key)?.firstOrNull()
    if (existingKey != null) return existingKey

    val newKey = IdeaColorKey(key.fallbackColorKey?.let { getModel(it) }, key.externalName, key.defaultColor?.toModel())
    keysCache[newKey] = key
    return newKey
  }

  // Collecting the descriptors of every settings page creates the platform color keys
  private fun preloadPlatformKeys() {
    ColorSettingsPage.EP_NAME.extensions.forEach { ColorSettingsUtil.getAllColorDescriptors(it).toList() }
  }

  // We have to explicitly register every ColorKey in our sausage because ColorKey.fallbackColorKey gives us remembered keys but we need our registered keys
  private fun registerKeysSausage(model: ColorKeyModel): ColorKey {
    // Cached models end the recursion down the fallback chain.
    keysCache[model]?.let { return it }

    val fallback = (model as? IdeaColorKey)?.fallback?.let { registerKeysSausage(it) }

    val key: ColorKey
    if (fallback == null)
      key = ColorKey.createColorKey(model.externalName, model.defaultColor?.toColor())
    else {
      // A key of that name that already has a fallback is kept; otherwise a key with the model's
      // fallback is created.
      val probablyExistingKey = ColorKey.createColorKey(model.externalName)
      if (probablyExistingKey.fallbackColorKey != null) key = probablyExistingKey
      else key = ColorKey.createColorKeyWithFallback(model.externalName, fallback)
    }

    // A mismatched chain is only logged; the key is still cached and returned.
    if (key.fallbackColorKey != fallback) logger.warn(
      "Fallback keys sausage was not registered properly for ColorKey $key: keys sausage for actual registered key = ${printKeysSausage(key)}, keys sausage for model fallback key = ${printKeysSausage(fallback)}")
    keysCache[model] = key
    return key
  }

  /**
   * Example: key A with fallback B, and B without one, prints "A-->B-->null".
   */
  private fun printKeysSausage(key: ColorKey?): String = if (key == null) "null" else "$key-->${printKeysSausage(key.fallbackColorKey)}"


  companion object {
    private val logger = Logger.getInstance(ColorKeysStorage::class.java)
  }
}
