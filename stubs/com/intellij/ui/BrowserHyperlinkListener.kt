// Stand-in for the IDE host.
package com.intellij.ui

class BrowserHyperlinkListener {
  companion object {
    val INSTANCE = BrowserHyperlinkListener()
  }
}
