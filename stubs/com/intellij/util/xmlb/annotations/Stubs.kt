// Stand-in of the host platform, written from this project's callers.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class OptionTag(val value: String = "")

@Retention(AnnotationRetention.RUNTIME)
annotation class MapAnnotation
