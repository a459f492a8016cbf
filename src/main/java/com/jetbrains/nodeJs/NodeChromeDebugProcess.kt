/*
 * Runs a Node.js debug session over the V8 inspector protocol on top of ChromeDebugProcess. When
 * the launched process reports a new debug port, or a caller passes an address to
 * connectChildProcess, it opens a separate WipRemoteVmConnection for that address and registers
 * the resulting VM as a child. Promises are cached per address in a synchronized map, so each
 * address is opened once. It also marks script names that look Node-internal as library code,
 * nests source maps for single-source scripts, and adjusts connection-state handling, toolbar
 * actions and the JS console lookup.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.ConsoleView
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.actions.JSRestartFrameAction
import com.intellij.javascript.debugger.sourcemap.findSourceMapLocally
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.content.Content
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.sourcemap.NestedSourceMap
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.wip.WipVm

open class NodeChromeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, connection: RemoteVmConnection<out WipVm>, executionResult: ExecutionResult? = null) : ChromeDebugProcess(session, finder, connection, executionResult) {
  /**
   * Child connections get the suffixes "-0", "-1" and so on, in the order they are created.
   */
  private val childVmCounter = AtomicInteger()
  @Volatile internal var jsConsoleContent: Content? = null

  /**
   * Keyed by socket address and guarded by synchronizing on the map itself. Entries are never
   * removed, so later requests for the same address get the cached promise.
   */
  private val childProcessVms: HashMap<InetSocketAddress, Promise<WipVm>> = HashMap()

  private val NODE_INTERNAL_SCRIPT = Regex("^([-A-Za-z0-9_])+[-A-Za-z0-9/_.]*[.]js\$")

  private val nodeDebugTabLayouter: NodeDebugTabLayouter

  override val isV8Inspector = true

  init {
    executionResult?.processHandler?.let { handler ->
      // a child process opened its own debug port: attach to it
      listenForDebugPortOpening(handler, connection) { newDebugPort ->
        val mainAddress = connection.address
        // A port equal to the main VM's own port is not treated as a child. If the main address is
        // null, nothing is attached.
        if (mainAddress != null && mainAddress.port != newDebugPort) {
          LOG.info("Starting child process debug session on port " + newDebugPort)
          // Uses the resolved IP when one is known, and otherwise builds the address from the host
          // string with the new port.
          connectChildProcess(mainAddress.address?.let { InetSocketAddress(it, newDebugPort) }
                              ?: InetSocketAddress(mainAddress.hostString, newDebugPort))
        }
      }
    }

    libraryPatterns.add(NODE_INTERNAL_SCRIPT)

    nodeDebugTabLayouter = NodeDebugTabLayouter(this)
    layouter = nodeDebugTabLayouter
  }

  fun connectChildProcess(address: InetSocketAddress): Promise<WipVm> {
    synchronized(childProcessVms) {
      // getOrPut runs inside the lock, so concurrent calls for one address share a single
      // connection attempt and all get the same promise.
      return childProcessVms.getOrPut(address) {
        val childConnection = WipRemoteVmConnection(connectionSuffix = "-" + childVmCounter.andIncrement, project = session.project)
        initChildConnection(childConnection)
        childConnection.open(address).then {
          // The display name prefers the VM's title and falls back to a bundle message that
          // contains the port.
          it.presentableName = it.title ?: JSDebuggerBundle.message("js.debug.vm.title", address.port)

          addChildVm(it, childConnection)
          onStart(it)
          if (Registry.`is`("js.debugger.use.node.options")) {
            evaluateProcessName(it)
          }
          it
        }
      }
    }
  }

  override fun handleConnectionStateChanged(state: ConnectionState) {
    // With the registry flag on, the base-class handling applies. Otherwise DISCONNECTED and
    // DETACHED do nothing, CONNECTION_FAILED is shown as an error with clickable links, and every
    // other status rebuilds the views.
    if (Registry.`is`("nodejs.destroy.process.on.debug.session.termination", false)) {
      super.handleConnectionStateChanged(state)
      return
    }

    when (state.status) {
      ConnectionStatus.DISCONNECTED, ConnectionStatus.DETACHED -> {
      }
      ConnectionStatus.CONNECTION_FAILED -> session.reportMessage(state.message, MessageType.ERROR, BrowserHyperlinkListener.INSTANCE)
      else -> session.rebuildViews()
    }
  }

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    super.registerAdditionalActions(leftToolbar, topToolbar, settings)
    // Places the restart-frame action just before the action with id "RunToCursor" in the top
    // toolbar.
    topToolbar.addAction(JSRestartFrameAction(), Constraints(Anchor.BEFORE, "RunToCursor"))
  }

  override fun getBreakpointFileUrl(ideaUrl: String): Url = Urls.newLocalFileUrl(VirtualFileManager.extractPath(ideaUrl))

  /**
   * Example: a local script outside node_modules, whose name is not a module name and whose map
   * lists one source equal to the script's own URL. If a map for it is found locally, that map is
   * combined with the first one as NestedSourceMap(map, originalMap) and stored on the script.
   * Otherwise the first map is returned unchanged.
   */
  override fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? {
    val map = super.findSourceMapBeforeAdd(vm, script, sourceMapUrl)
    if (map?.sources?.size == 1) {
      val path = script.url.path
      if (!path.contains("/node_modules/")) {
        val source = map.sources.first()
        if (source.isInLocalFileSystem && !isModuleName(script.url)) {
          if (source == script.url) {
            val originalMap = findSourceMapLocally(script, this) ?: return map
            script.sourceMap = NestedSourceMap(map, originalMap)
            return script.sourceMap
          }
        }
      }
    }
    return map
  }

  override fun getJSConsoleView(notifyEditedIfAdditional: Boolean): ConsoleView? {
    val content = jsConsoleContent
    val consoleView = content?.getUserData(JS_LANGUAGE_CONSOLE_KEY)
    if (consoleView != null && notifyEditedIfAdditional) {
      // fireAlert is queued on the UI thread with ModalityState.any(), so it runs even while a
      // modal dialog is open.
      ApplicationManager.getApplication().invokeLater({ content?.fireAlert() }, ModalityState.any())
    }
    return consoleView
  }

  /**
   * isV8Inspector is true in this class, so here the result depends only on a VM being connected.
   */
  fun canTakeHeapSnapshot() = isV8Inspector && connection.vm != null
}
