/*
 * Helpers for Node.js debugging: finding the debug port in process output and telling module names
 * from file URLs. It also defines the configuration and address-listener contracts a Node debug
 * setup implements.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.*
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.project.Project
import com.intellij.util.Url
import java.net.InetSocketAddress
import java.util.logging.Logger
import org.jetbrains.debugger.connection.RemoteVmConnection

internal val LOG: Logger = Logger.getLogger("#com.jetbrains.nodeJs")

private val DEBUG_PORT_OPENED = Regex("Debugger listening on ws://[^/]*:(\\d+)/")

fun listenForDebugPortOpening(handler: ProcessHandler, connection: RemoteVmConnection<*>, onPort: (Int) -> Unit) {
  handler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent) {
      // find returns only the first match, so each output chunk reports at most one port.
      DEBUG_PORT_OPENED.find(event.text)?.let { onPort(it.groupValues[1].toInt()) }
    }
  })
}

/**
 * && binds tighter than ||. So node:fs and a scheme-less fs are module names, while /app/x.js and
 * URLs with any other scheme are not.
 */
fun isModuleName(url: Url) = url.scheme == "node" || url.scheme == null && !url.path.startsWith("/")

interface NodeJSDebuggableConfiguration : RunProfile {
  val interpreter: NodeJsInterpreter?

  fun createFileFinder(project: Project): DebuggableFileFinder
}

object NodeDebugConnectionGateway {
  interface DebugSessionAddressListener {
    fun newDebugSessionAddress(debugSessionAddress: InetSocketAddress)
  }
}
