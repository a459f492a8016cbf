/*
 * Formats localized debugger messages from the messages.JSDebuggerBundle resource bundle, and
 * treats a PSI file as a stylesheet by a case-insensitive check of its extension.
 */
package com.intellij.javascript.debugger

import com.intellij.psi.PsiFile
import java.text.MessageFormat
import java.util.ResourceBundle

object JSDebuggerBundle {
  private val bundle = ResourceBundle.getBundle("messages.JSDebuggerBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

object JSDebuggerCssSupport {
  /**
   * Example: Main.SCSS gives scss, which matches; a name with no dot has no extension and never
   * matches.
   */
  fun isStylesheetFile(psiFile: PsiFile) = psiFile.name.substringAfterLast('.', "").lowercase() in setOf("css", "scss", "sass", "less")
}
