// Replacement of the reactive protocol library, written from this project's callers.
package com.jetbrains.rd.util.string

data class RName(val parent: RName?, val localName: String, val separator: String) {
  fun sub(localName: String, separator: String) = RName(this, localName, separator)

  override fun toString(): String =
    if (parent == null || parent == empty) localName else "$parent$separator$localName"

  companion object {
    val empty = RName(null, "", "")
  }
}

fun Any?.printToString(): String = toString()
