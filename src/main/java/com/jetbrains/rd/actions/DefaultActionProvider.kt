package com.jetbrains.rd.actions

/**
 * File-private constant, so only code in this file can use this suffix.
 */
private const val CUSTOMIZED_SUFFIX = "__customized"
