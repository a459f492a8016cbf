/*
 * Adds a Console tab to the debugger UI. Its ConsoleView is reachable in two ways: as user data
 * under JS_LANGUAGE_CONSOLE_KEY on the content, and through the process's jsConsoleContent.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ui.*
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.ui.XDebugTabLayouter

val JS_LANGUAGE_CONSOLE_KEY = Key.create<ConsoleView>("JS_LANGUAGE_CONSOLE")

class NodeDebugTabLayouter(private val process: NodeChromeDebugProcess) : XDebugTabLayouter() {
  override fun registerAdditionalContent(ui: RunnerLayoutUi) {
    val consoleView = ConsoleView()
    val content = ui.createContent("JSConsole", consoleView, "Console")
    content.putUserData(JS_LANGUAGE_CONSOLE_KEY, consoleView)
    ui.addContent(content)
    process.jsConsoleContent = content
  }
}
