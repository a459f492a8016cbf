/*
 * Toolbar action that restarts the current frame when the event's session runs a JavaScript debug
 * process, and does nothing otherwise.
 */
package com.intellij.javascript.debugger.actions

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.actionSystem.*

class JSRestartFrameAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    (e.session?.debugProcess as? JavaScriptDebugProcess<*>)?.restartFrame()
  }
}
