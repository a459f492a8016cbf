/*
 * Turns the WebSocket debugger address that Node.js or a Chromium browser prints on startup into a
 * console link, and clicking it starts a JavaScript debug session attached to that address.
 * applyFilter only recognizes lines that begin with one of two fixed prefixes and marks the URL
 * part as a hyperlink. The click handler builds an XDebugProcessStarter, which chooses a
 * connection type from the URL's path, creates the NodeChromeDebugProcess and only then opens the
 * socket. Browser-level URLs go through WipCheckWsUrlConnection, which picks the listed page whose
 * debugger URL matches exactly.
 */
package com.intellij.javascript.debugger.autoAttach

import com.intellij.execution.filters.Filter
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.common.JavaScriptDebuggerIcons
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.PageConnection
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import com.jetbrains.debugger.wip.WipWebSocketConnection
import com.jetbrains.nodeJs.NodeChromeDebugProcess
import io.netty.channel.ChannelHandlerContext
import java.net.InetSocketAddress
import java.net.URI
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.wip.MessagingLogger
import org.jetbrains.wip.WipVm

class JSDebuggerWsUrlFilter(private val project: Project) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val prefix = when {
      line.startsWith("Debugger listening on ws://") -> "Debugger listening on ws://"
      line.startsWith("DevTools listening on ws://") -> "DevTools listening on ws://"
      else -> null
    } ?: return null

    // the link starts at "ws://", which is the tail of the prefix
    val startIndexInLine = prefix.length - "ws://".length
    // entireLength is the offset just past this line in the whole console text, so the line begins
    // at entireLength - line.length. Both prefixes are 27 characters long, so startIndexInLine is
    // 22; a 60-character line ending at offset 1000 puts the link at 962.
    val startIndex = entireLength - line.length + startIndexInLine
    // trim only removes the trailing line break or spaces, since the text starts at "ws", and the
    // link length follows the trimmed URL.
    val url = line.substring(startIndexInLine).trim()
    return Filter.Result(startIndex, startIndex + url.length) { _ ->
      attachDebuggerToWs(url)
    }
  }

  private fun attachDebuggerToWs(url: String) {
    val uri = URI(url)
    val starter = object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        // A "/devtools/browser/" address targets the whole browser, so pages are listed and
        // matched; any other address is connected to directly.
        val connection = if (url.contains("/devtools/browser/")) {
          WipCheckWsUrlConnection(url, project)
        }
        else {
          WipWebSocketConnection(url, true, project)
        }

        val finder = RemoteDebuggingFileFinder(fileFinder = LocalFileSystemFileFinder())
        val process = NodeChromeDebugProcess(session, finder, connection)
        // A URL without an explicit port reports -1, so 80 is used; opening happens after the
        // process is created with this connection.
        connection.open(InetSocketAddress(uri.host, if (uri.port == -1) 80 else uri.port))
        return process
      }
    }
    // The session name shows only host and port, not the full URL path.
    XDebuggerManager.getInstance(project).newSessionBuilder(starter)
      .sessionName("ws://${uri.authority}/...")
      .icon(JavaScriptDebuggerIcons.JavaScript_remote_debug_configuration)
      .showTab(true)
      .startSession()
      .session
  }

  /**
   * Accepts a listed page only if its webSocketDebuggerUrl equals the clicked URL exactly; the
   * first match wins, and with no match the superclass handling decides.
   */
  private class WipCheckWsUrlConnection(private val wsUrl: String, project: Project) : WipRemoteVmConnection(project = project) {
    override fun processPageConnections(context: ChannelHandlerContext,
                                        debugMessageQueue: MessagingLogger?,
                                        pageConnections: List<PageConnection>,
                                        result: AsyncPromise<WipVm?>): Boolean {
      for (p in pageConnections) {
        if (this.wsUrl == p.webSocketDebuggerUrl) {
          connectDebugger(p, context, result, debugMessageQueue)
          return true
        }
      }
      return super.processPageConnections(context, debugMessageQueue, pageConnections, result)
    }
  }
}
