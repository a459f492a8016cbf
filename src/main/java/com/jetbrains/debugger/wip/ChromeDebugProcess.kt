/*
 * Drives a debugger over the JSON method and event messages a WipVm carries. When the connection
 * reports CONNECTED, it enables the runtime and the debugger, sends blackbox patterns and stored
 * line breakpoints, and releases a waiting target; it marks the VM ready once all replies succeed.
 * Incoming events fill a script table keyed by VM and script id, record the last paused frame,
 * print console calls and close connections whose execution context is destroyed. Resume and frame
 * restart act on that recorded frame. Child VMs map to their own connections, so each one closes
 * separately.
 */
package com.jetbrains.debugger.wip

import com.google.gson.JsonObject
import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.*
import com.intellij.util.Urls
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.*
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.wip.WipVm

abstract class ChromeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, connection: RemoteVmConnection<out WipVm>, executionResult: ExecutionResult?)
  : JavaScriptDebugProcess<RemoteVmConnection<out WipVm>>(session, finder, connection, executionResult) {
  /**
   * Maps a child VM to its own connection; a VM missing here counts as belonging to the main
   * connection.
   */
  private val childVms = ConcurrentHashMap<WipVm, RemoteVmConnection<*>>()
  /**
   * Keyed by VM and script id, so the same id arriving from two VMs gives two entries.
   */
  val scripts = ConcurrentHashMap<Pair<WipVm, String>, Script>()

  /**
   * VM and call frame id of the top frame at the last pause, or null while running. It is
   * volatile, so a value written by one thread is seen by the next read on any other thread.
   */
  @Volatile private var paused: Pair<WipVm, String>? = null

  init {
    // Throws if the connection reports CONNECTED while its vm is still null. This runs in addition
    // to the base class's handler, which on CONNECTED only rebuilds the views.
    connection.stateChanged { if (it.status == ConnectionStatus.CONNECTED) onStart(connection.vm!!) }
  }

  fun onStart(vm: WipVm) {
    // The listener is added before any command goes out, so events caused by the enable commands
    // reach onEvent.
    vm.addEventListener { method, params -> onEvent(vm, method, params) }
    // The list is built left to right, so the sends go out in this order: breakpoints are set
    // before Runtime.runIfWaitingForDebugger lets a target held at start continue.
    val replies = listOf(vm.send("Runtime.enable"), vm.send("Debugger.enable"), vm.send("Debugger.setBlackboxPatterns", mapOf("patterns" to libraryPatterns.map { it.pattern }))) +
                  lineBreakpoints.map {
                    // Each URL goes through getBreakpointFileUrl. The line is sent unchanged, so
                    // it must already be zero-based; the example code subtracts one from user
                    // input for this.
                    vm.send("Debugger.setBreakpointByUrl", mapOf("url" to getBreakpointFileUrl(it.fileUrl).toExternalForm(), "lineNumber" to it.line))
                  } +
                  vm.send("Runtime.runIfWaitingForDebugger")
    // ready() runs only if every reply succeeds; one failed command leaves the VM not ready.
    Promise.all(replies).onSuccess { vm.ready() }
  }

  private fun onEvent(vm: WipVm, method: String, params: JsonObject) {
    when (method) {
      "Debugger.scriptParsed" -> {
        // The source map is attached before the script is stored, so a lookup from a later pause
        // finds the script together with its map.
        val script = Script(Urls.parse(params["url"].asString))
        script.sourceMap = findSourceMapBeforeAdd(vm, script, params["sourceMapURL"]?.asString)
        scripts[vm to params["scriptId"].asString] = script
      }
      "Debugger.paused" -> {
        // Only the top call frame is used: its callFrameId is kept for restartFrame, and its
        // location becomes the reported position.
        val frame = params.getAsJsonArray("callFrames")[0].asJsonObject
        val location = frame.getAsJsonObject("location")
        paused = vm to frame["callFrameId"].asString
        session.positionReached(XSourcePosition(scripts[vm to location["scriptId"].asString]!!.url, location["lineNumber"].asInt, vm.presentableName))
      }
      "Runtime.consoleAPICalled" -> getJSConsoleView(true)?.print(params.getAsJsonArray("args").joinToString(" ") {
        val arg = it.asJsonObject
        (arg["value"] ?: arg["description"] ?: arg["type"]).let { v -> if (v.isJsonPrimitive) v.asString else v.toString() }
      } + "\n")
      "Runtime.executionContextDestroyed" -> (childVms[vm] ?: connection).close()
    }
  }

  override fun resume() {
    // Only the VM that paused last is told to resume. With no recorded pause nothing is sent, and
    // the record is cleared either way.
    paused?.first?.send("Debugger.resume")
    paused = null
  }

  override fun restartFrame() {
    // Does nothing when not paused; otherwise the restart targets the top frame recorded at the
    // last pause.
    val (vm, frameId) = paused ?: return
    vm.send("Debugger.restartFrame", mapOf("callFrameId" to frameId, "mode" to "StepInto"))
  }

  fun initChildConnection(childConnection: RemoteVmConnection<*>) {
    childConnection.stateChanged {
      // When the child disconnects or detaches, an entry holding this connection is removed;
      // removing through values() changes the map itself.
      if (it.status == ConnectionStatus.DISCONNECTED || it.status == ConnectionStatus.DETACHED) childVms.values.remove(childConnection)
    }
  }

  fun addChildVm(vm: WipVm, childConnection: RemoteVmConnection<*>) {
    // The entry is dropped automatically only if initChildConnection was also called for this
    // connection.
    childVms[vm] = childConnection
  }

  /**
   * Names the VM after the file its process was started with. At the first pause only, it
   * evaluates process.argv[1] and keeps the last path part, so /tmp/child.js becomes child.js.
   */
  fun evaluateProcessName(vm: WipVm) {
    // process.argv is set by the time the process first pauses, before its main script
    val named = AtomicBoolean()
    vm.addEventListener { method, _ ->
      if (method == "Debugger.paused" && !named.getAndSet(true)) {
        vm.send("Runtime.evaluate", mapOf("expression" to "process.argv[1]")).onSuccess {
          // If the result has no value, the VM keeps its previous name.
          it.getAsJsonObject("result")["value"]?.let { name -> vm.presentableName = File(name.asString).name }
        }
      }
    }
  }
}
