/*
 * Runs a Node.js script under the debugger from code. It picks a debug address, builds a node
 * process with --inspect-brk on that address, registers line breakpoints given as path:line and
 * starts an IDE debug session whose process is created for the address. main prints each pause
 * position and resumes at once. It then starts node, waits for node to exit and stops the session.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.*
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.autoAttach.JSDebuggerWsUrlFilter
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File

fun debugNodeScript(project: Project, script: String, breakpoints: List<String>): XDebugSession {
  val configuration = object : NodeJSDebuggableConfiguration {
    override val interpreter = null
    override fun createFileFinder(project: Project) = LocalFileSystemFileFinder()
  }
  val address = computeDebugAddress(configuration)
  // --inspect-brk holds node before its first line until a debugger tells it to run.
  val handler = ProcessHandler("node", "--inspect-brk=${address.address.hostAddress}:${address.port}", script)
  val filter = JSDebuggerWsUrlFilter(project)
  handler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent) {
      val link = filter.applyFilter(event.text, event.text.length)
      // Echoes all output; when the filter finds a debugger link in the text, the linked part is
      // appended after it.
      print(event.text + (link?.let { "  [link: " + event.text.substring(it.highlightStartOffset, it.highlightEndOffset) + "]\n" } ?: ""))
    }
  })
  val manager = XDebuggerManager.getInstance(project)
  for (breakpoint in breakpoints) {
    manager.lineBreakpoints.add(XLineBreakpoint("file://" + File(breakpoint.substringBeforeLast(':')).absolutePath, breakpoint.substringAfterLast(':').toInt() - 1))
  }
  return manager.newSessionBuilder(object : XDebugProcessStarter() {
    // The node process is only built here; callers must call startNotify on its handler to launch
    // it.
    override fun start(session: XDebugSession) = createDebugProcess(configuration, address, session, ExecutionResult(handler))
  }).sessionName(script).startSession().session
}

fun main(args: Array<String>) {
  val session = debugNodeScript(Project(), args[0], args.drop(1))
  session.pauseListeners.add {
    session.currentPosition?.let { println("paused at ${it.url.toExternalForm()}:${it.line + 1} in ${it.vmName}") }
    session.resume()
  }
  // startNotify comes after the pause listener is added, so no pause is printed late or missed.
  val handler = (session.debugProcess as NodeChromeDebugProcess).executionResult!!.processHandler
  handler.startNotify()
  println("node exited with ${handler.process.waitFor()}")
  session.stop()
}
