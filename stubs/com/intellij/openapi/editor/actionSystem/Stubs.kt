// Stand-in of the host platform, written from this project's callers.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

// Command group of plain typing in one document.
class DocCommandGroupId(val document: Document)
