/*
 * Outcome of comparing patches: identical, equivalent, or different.
 */
package com.jetbrains.rd.ide.requests

enum class SpeculativelyEqualsResult {
    Equals, Equivalent, Different
}
