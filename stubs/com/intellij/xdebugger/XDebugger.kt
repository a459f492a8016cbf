// Stand-in for the IDE host.
package com.intellij.xdebugger

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.util.Url
import com.intellij.xdebugger.breakpoints.*
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

object XDebuggerBundle {
  fun message(key: String) = if (key == "error.message.cannot.find.available.port") "Cannot find available port" else key
}

data class XSourcePosition(val url: Url, val line: Int, val vmName: String)

abstract class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler> = emptyArray()
  open fun createTabLayouter() = XDebugTabLayouter()
  open fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {}
  open fun resume() {}
  open fun stop() {}
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XDebugSession(val project: Project, val sessionName: String) {
  lateinit var debugProcess: XDebugProcess
  val topToolbar = DefaultActionGroup().apply { add(AnAction(), "RunToCursor") }
  val ui = RunnerLayoutUi()
  val pauseListeners = CopyOnWriteArrayList<() -> Unit>()
  @Volatile var currentPosition: XSourcePosition? = null
  @Volatile var isStopped = false
  fun positionReached(position: XSourcePosition) {
    currentPosition = position
    pauseListeners.forEach { it() }
  }
  fun resume() {
    currentPosition = null
    debugProcess.resume()
  }
  /**
   * Prints to standard error and ignores the listener, where the IDE shows a notification in the
   * debugger UI.
   */
  fun reportMessage(message: String, type: MessageType, listener: Any?) {
    System.err.println("$type: $message")
  }
  /**
   * Empty here, so no views are refreshed, unlike the IDE.
   */
  fun rebuildViews() {}
  fun stop() {
    if (isStopped) return
    isStopped = true
    debugProcess.stop()
  }
}

class XSessionStartedResult(val session: XDebugSession)

class XDebugSessionBuilder(private val manager: XDebuggerManager, private val starter: XDebugProcessStarter) {
  private var name = ""
  fun sessionName(name: String) = apply { this.name = name }
  fun icon(icon: Icon) = this
  fun showTab(show: Boolean) = this
  fun startSession(): XSessionStartedResult {
    val session = XDebugSession(manager.project, name)
    val process = starter.start(session)
    session.debugProcess = process
    process.registerAdditionalActions(DefaultActionGroup(), session.topToolbar, DefaultActionGroup())
    process.createTabLayouter().registerAdditionalContent(session.ui)
    // Gives every line breakpoint to every handler, whereas the IDE registers with a handler only
    // breakpoints of the type that handler declares.
    manager.lineBreakpoints.forEach { b -> process.getBreakpointHandlers().forEach { it.registerBreakpoint(b) } }
    manager.debugSessions.add(session)
    return XSessionStartedResult(session)
  }
}

class XDebuggerManager(val project: Project) {
  val lineBreakpoints = CopyOnWriteArrayList<XLineBreakpoint>()
  val debugSessions = CopyOnWriteArrayList<XDebugSession>()
  fun newSessionBuilder(starter: XDebugProcessStarter) = XDebugSessionBuilder(this, starter)
  companion object {
    fun getInstance(project: Project) = project.getService(XDebuggerManager::class.java)
  }
}
