/*
 * Finds a loopback debug address for a Node run and builds a debug process that connects to it.
 * computeDebugAddress supplies the socket address that createDebugProcess later opens. The public
 * createDebugProcess gets a file finder and interpreter from the configuration, then passes them
 * to the internal overload. That overload chooses the connection type and opens the connection
 * either right away or once the process handler reports start.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.util.net.NetUtils
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerBundle
import com.jetbrains.debugger.wip.WipLocalVmConnection
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import com.jetbrains.debugger.wip.WipWithExclusiveWebsocketChannelVmConnection
import java.io.IOException
import java.net.InetSocketAddress

fun computeDebugAddress(configuration: RunProfile): InetSocketAddress {
  try {
    // A profile that is not a NodeDebugRunConfiguration, or a configured port of -1, means no
    // fixed port, so a free one is picked; a configured 9229 is used as is.
    var port = (configuration as? NodeDebugRunConfiguration)?.configuredDebugPort ?: -1
    if (port == -1) {
      port = NetUtils.findAvailableSocketPort()
    }
    return InetSocketAddress(NodeCommandLineUtil.getNodeLoopbackAddress(), port)
  }
  catch (e: IOException) {
    // An IOException here is rethrown as an ExecutionException, keeping the original exception as
    // its cause.
    throw ExecutionException(XDebuggerBundle.message("error.message.cannot.find.available.port"), e)
  }
}

fun createDebugProcess(
  configuration: NodeJSDebuggableConfiguration,
  socketAddress: InetSocketAddress,
  session: XDebugSession,
  executionResult: ExecutionResult?
): JavaScriptDebugProcess<*> {
  val project = session.project
  val fileFinder = configuration.createFileFinder(project)
  return createDebugProcess(socketAddress, configuration.interpreter, session, fileFinder, executionResult)
}

internal fun createDebugProcess(socketAddress: InetSocketAddress,
                                interpreter: NodeJsInterpreter?,
                                session: XDebugSession,
                                fileFinder: DebuggableFileFinder,
                                executionResult: ExecutionResult?): JavaScriptDebugProcess<*> {
  val processHandler = executionResult?.processHandler

  // Only a local interpreter marked as Electron gets the exclusive websocket channel; a remote or
  // null interpreter falls back to WipLocalVmConnection.
  val useExclusiveWebSocketChannel = (interpreter as? NodeJsLocalInterpreter)?.isElectron ?: false
  val connection: WipRemoteVmConnection = if (useExclusiveWebSocketChannel) {
    WipWithExclusiveWebsocketChannelVmConnection(session.project)
  } else {
    WipLocalVmConnection(
      project = session.project
    )
  }

  val process = NodeChromeDebugProcess(session, fileFinder, connection, executionResult)

  // With no execution result, or a handler that has already reported start, the listener would
  // never fire, so the connection is opened at once instead.
  if (processHandler != null && !processHandler.isStartNotified) {
    // connect only once the process has been started
    processHandler.addProcessListener(object : ProcessListener {
      override fun startNotified(event: ProcessEvent) {
        connection.open(socketAddress)
      }
    })
  }
  else {
    connection.open(socketAddress)
  }
  // When start is still pending, the process is returned before its connection has been opened.
  return process
}
