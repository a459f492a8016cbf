// Stand-in for the IDE host.
package com.intellij.execution.ui

import com.intellij.ui.content.Content

/**
 * Unlike the platform, print only buffers text and takes no content type.
 */
open class ConsoleView {
  val text = StringBuffer()
  open fun print(s: String) {
    text.append(s)
  }
}

class RunnerLayoutUi {
  val contents = ArrayList<Content>()
  fun createContent(id: String, component: Any, displayName: String) = Content(component, displayName)
  fun addContent(content: Content) = contents.add(content)
}
