/*
 * Base for a JavaScript debug process bound to one VM connection. It ends the session, reports an
 * error or rebuilds the views as the connection state changes, and records line breakpoints as the
 * IDE registers them. It also resolves a script's source map from an inline data URL or a file.
 * Subclasses supply frame restart and may override the console, the breakpoint URL mapping and
 * source map lookup. libraryPatterns and lineBreakpoints are copy-on-write lists, so iterating
 * them works on a snapshot that a concurrent add cannot change.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.ConsoleView
import com.intellij.javascript.debugger.sourcemap.parseSourceMap
import com.intellij.openapi.ui.MessageType
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.util.*
import com.intellij.util.io.socketConnection.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.*
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.io.File
import java.net.URI
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.debugger.*
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.sourcemap.SourceMap

abstract class JavaScriptDebugProcess<C : RemoteVmConnection<*>>(session: XDebugSession, val finder: DebuggableFileFinder, val connection: C, val executionResult: ExecutionResult?) : XDebugProcess(session) {
  open val isV8Inspector = false

  val libraryPatterns = CopyOnWriteArrayList<Regex>()

  var layouter = XDebugTabLayouter()

  val lineBreakpoints = CopyOnWriteArrayList<XLineBreakpoint>()

  init {
    // Registered during construction, so every later state change reaches
    // handleConnectionStateChanged, including an override in a subclass.
    connection.stateChanged { handleConnectionStateChanged(it) }
  }

  open fun handleConnectionStateChanged(state: ConnectionState) {
    // A disconnect and a detach both end the session. A failed connection shows its message as an
    // error with clickable links. Every other status only rebuilds the views.
    when (state.status) {
      ConnectionStatus.DISCONNECTED, ConnectionStatus.DETACHED -> session.stop()
      ConnectionStatus.CONNECTION_FAILED -> session.reportMessage(state.message, MessageType.ERROR, BrowserHyperlinkListener.INSTANCE)
      else -> session.rebuildViews()
    }
  }

  override fun getBreakpointHandlers() = arrayOf<XBreakpointHandler>(object : XBreakpointHandler() {
    override fun registerBreakpoint(breakpoint: XLineBreakpoint) {
      // Breakpoints are only recorded here; ChromeDebugProcess reads this list when a VM connects
      // and sends them then.
      lineBreakpoints.add(breakpoint)
    }
  })

  override fun createTabLayouter() = layouter

  override fun stop() {
    connection.close()
  }

  /**
   * Used when sending breakpoints to a VM; the default parses the IDE's URL string unchanged.
   */
  open fun getBreakpointFileUrl(ideaUrl: String): Url = Urls.parse(ideaUrl)

  abstract fun restartFrame()

  open fun getJSConsoleView(notifyEditedIfAdditional: Boolean): ConsoleView? = null

  open fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? {
    if (sourceMapUrl.isNullOrEmpty()) return null
    val scriptUri = URI(script.url.toExternalForm())
    // runCatching turns any failure while decoding, resolving, reading or parsing into null, so a
    // broken map never stops script handling.
    return runCatching {
      if (sourceMapUrl.startsWith("data:")) parseSourceMap(String(Base64.getDecoder().decode(sourceMapUrl.substringAfter(";base64,"))), scriptUri)
      else scriptUri.resolve(sourceMapUrl).let { parseSourceMap(File(it).readText(), it) }
    }.getOrNull()
  }
}
