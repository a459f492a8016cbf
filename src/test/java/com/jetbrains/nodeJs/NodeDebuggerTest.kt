/*
 * End-to-end tests that start real node processes with --inspect-brk on the loopback address and
 * drive them through the debugger code. Each test writes its scripts into a fresh temporary
 * directory. The debug helper builds a session whose pause listener queues every reached position
 * and, by default, resumes at once. stopNodes kills every started process after each test. Tests
 * wait with timed polls of the pause queue, or with eventually, which retries a lookup for about
 * ten seconds.
 */
package com.jetbrains.nodeJs

import com.intellij.coverage.*
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.*
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.actions.JSRestartFrameAction
import com.intellij.javascript.debugger.autoAttach.JSDebuggerWsUrlFilter
import com.intellij.javascript.debugger.coverage.*
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.interpreter.eel.EelNodeInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import com.intellij.util.Urls
import com.intellij.xdebugger.*
import com.jetbrains.debugger.wip.*
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import java.io.*
import java.net.*
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.*
import org.jetbrains.debugger.sourcemap.NestedSourceMap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NodeDebuggerTest {
  private val project = Project()
  /**
   * JUnit Jupiter creates a new instance for each test, so each test gets its own directory.
   */
  private val dir = Files.createTempDirectory("node").toFile()
  private val processes = ArrayList<Process>()
  /**
   * Filled by pause listeners and drained by the tests; being a blocking queue, it lets a test
   * wait for a pause with a timeout.
   */
  private val pauses = LinkedBlockingQueue<XSourcePosition>()
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * A run profile with no configured debug port, so computeDebugAddress has to pick a free one.
   */
  private val free = object : RunProfile {}

  private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.path

  private fun startNode(script: String): URI {
    val process = ProcessBuilder("node", "--inspect-brk=${loopback.hostAddress}:0", script).start()
    processes += process
    return URI(process.errorStream.bufferedReader().readLine().substringAfter("on "))
  }

  private fun handler(session: XDebugSession) = (session.debugProcess as NodeChromeDebugProcess).executionResult!!.processHandler

  /**
   * Breakpoints are path:line strings with one-based lines. With resume set to false the listener
   * only records pauses, so the test must resume by hand.
   */
  private fun debug(script: String, vararg breakpoints: String, resume: Boolean = true): XDebugSession {
    val session = debugNodeScript(project, script, breakpoints.toList())
    session.pauseListeners.add {
      pauses.add(session.currentPosition)
      if (resume) session.resume()
    }
    // Started only after the pause listener is in place, so the first pause is recorded too.
    handler(session).startNotify()
    processes += handler(session).process
    return session
  }

  private fun <T> eventually(value: () -> T?): T {
    // Up to 100 tries 100 ms apart, about ten seconds. The first non-null value returns from
    // eventually itself through a non-local return.
    repeat(100) { value()?.let { return it }; Thread.sleep(100) }
    // fail() throws, so reaching here means the value never appeared.
    return fail()
  }

  /**
   * destroyForcibly then waitFor, so no node process outlives its test.
   */
  @AfterEach
  fun stopNodes() = processes.forEach { it.destroyForcibly().waitFor() }

  /**
   * The WebSocket URL filter must turn both the node and the DevTools browser announcement into a
   * link that opens a connecting session, and a connection from the factory must open on the same
   * port.
   */
  @Test
  fun consoleLinkAndFactoryConnectionsAttach() {
    val url = startNode(file("a.js", "1")).toString()
    val filter = JSDebuggerWsUrlFilter(project)
    // A line that does not say listening gives no link, even though it holds the URL.
    assertNull(filter.applyFilter("Debugger ending on $url", 99))
    for (line in listOf("Debugger listening on $url", "DevTools listening on ${url.substringBeforeLast('/')}/devtools/browser/x")) {
      // The offset passed is just past the line, newline included.
      val result = filter.applyFilter("$line\n", line.length + 1)!!
      assertEquals(line.substringAfter("on "), line.substring(result.highlightStartOffset, result.highlightEndOffset))
      result.hyperlinkInfo.navigate(project)
      // Following the link starts a new session, the last one in the manager. Its name is the host
      // and port, with the path shortened to three dots.
      val session = XDebuggerManager.getInstance(project).debugSessions.last()
      assertEquals("ws://${URI(url).authority}/...", session.sessionName)
      // Waits until that session's connection has a VM.
      eventually { (session.debugProcess as NodeChromeDebugProcess).connection.vm }
    }
    val factoryConnection = DefaultNodeVmConnectionFactory().createVmConnection(project)
    // blockingGet waits at most 9000 ms for the VM.
    assertNotNull(factoryConnection.open(InetSocketAddress(URI(url).host, URI(url).port)).blockingGet(9000))
  }

  @Test
  fun debugAddressIsConfiguredPortElseFreeOne() {
    // A configured port is used unchanged; without one, the port must not be -1.
    assertEquals(9333, computeDebugAddress(object : NodeDebugRunConfiguration { override val configuredDebugPort = 9333 }).port)
    assertNotEquals(-1, computeDebugAddress(free).port)
  }

  @Test
  fun startedElectronProcessIsConnectedAtOnce() {
    val address = computeDebugAddress(free)
    // Node is launched by hand on the chosen port before the debug process exists.
    val handler = ProcessHandler("node", "--inspect-brk=${loopback.hostAddress}:${address.port}", file("a.js", "1"))
    handler.startNotify()
    processes += handler.process
    // An interpreter path under /opt/electron must give the exclusive-WebSocket connection, and
    // that connection gets a VM with no further start call.
    val process = createDebugProcess(address, NodeJsLocalInterpreter("/opt/electron"), XDebugSession(project, "e"), LocalFileSystemFileFinder(), ExecutionResult(handler))
    assertTrue(process.connection is WipWithExclusiveWebsocketChannelVmConnection)
    eventually { process.connection.vm }
  }

  @Test
  fun pausesAtBreakpointAndRestartsFrame() {
    val script = file("b.js", "function f() {\n  return 1;\n}\nf();\n")
    val session = debug(script, "$script:2", resume = false)
    val toolbar = session.topToolbar
    // The restart action must sit directly before RunToCursor on the top toolbar.
    assertTrue(toolbar.actions[toolbar.ids.indexOf("RunToCursor") - 1] is JSRestartFrameAction)
    assertEquals(3, pauses.poll(9, TimeUnit.SECONDS)!!.line)
    session.resume()
    // Next comes the breakpoint inside f, with the script path as the VM name.
    assertEquals(XSourcePosition(Urls.newLocalFileUrl(script), 1, script), pauses.poll(9, TimeUnit.SECONDS))
    JSRestartFrameAction().actionPerformed(AnActionEvent(session))
    // Restarting f's frame pauses on the same line again.
    assertEquals(1, pauses.poll(9, TimeUnit.SECONDS)!!.line)
  }

  @Test
  fun consoleMessagesReachJsConsole() {
    // console.log('hi', 2) must end up as a single line in the JS console tab.
    val content = (debug(file("c.js", "console.log('hi', 2)")).debugProcess as NodeChromeDebugProcess).jsConsoleContent!!
    // takeIf turns false into null, so eventually keeps waiting until the content is alerted.
    eventually { content.alerted.takeIf { it } }
    assertEquals("hi 2\n", content.getUserData(JS_LANGUAGE_CONSOLE_KEY)!!.text.toString())
  }

  @Test
  fun disconnectStopsSessionOnlyUnderRegistryKey() {
    for (stops in listOf(false, true)) {
      // The property is set before each session, so its value decides that run: with false the
      // session outlives node's exit, and with true it stops.
      System.setProperty("nodejs.destroy.process.on.debug.session.termination", "$stops")
      val session = debug(file("d.js", "1"))
      // Node must exit with code 0 before the session state is checked.
      assertEquals(0, handler(session).process.waitFor())
      assertEquals(stops, session.isStopped)
    }
    System.clearProperty("nodejs.destroy.process.on.debug.session.termination")
  }

  @Test
  fun scriptMappedToItselfGetsNestedLocalMap() {
    // The inline map lists e.js, the script itself, as its source; the file beside the script maps
    // e.js on to e.ts.
    val inline = Base64.getEncoder().encodeToString("""{"sources":["e.js"]}""".toByteArray())
    val script = file("e.js", "1\n//# sourceMappingURL=data:application/json;base64,$inline\n")
    file("e.js.map", """{"sources":["e.ts"]}""")
    val process = debug(script).debugProcess as NodeChromeDebugProcess
    // The script's map must be a nested map whose parent lists the e.ts next to the script.
    val map = eventually { process.scripts.values.firstOrNull { it.url.path == script }?.sourceMap } as NestedSourceMap
    assertEquals(listOf(Urls.newLocalFileUrl(script.replace(".js", ".ts"))), map.parentMap.sources)
  }

  @Test
  fun childProcessIsAttachedUnderItsScriptName() {
    // Set before the parent session starts, and cleared once the parent has exited.
    System.setProperty("js.debugger.use.node.options", "true")
    val child = file("child.js", "setTimeout(() => {\n  debugger;\n}, 200);\n")
    // The parent spawns node on the child script with its own --inspect-brk on port 0. Sharing
    // stdio lets the child's announcement reach the parent's output.
    val parent = file("parent.js", "require('child_process').spawn(process.execPath, ['--inspect-brk=${loopback.hostAddress}:0', '$child'], { stdio: 'inherit' })")
    assertEquals(0, handler(debug(parent)).process.waitFor())
    System.clearProperty("js.debugger.use.node.options")
    assertTrue(pauses.any { it.line == 1 && it.vmName == "child.js" })
  }

  @Test
  fun portsGatewayAttachesMainAndChildVmsThroughForwardedPorts() {
    // A server runs NodeDebugPortsHandler, and two clients each send a node debug port and wait.
    // Once the debug process is set, each client receives continue and heap snapshots become
    // possible. A port announced later attaches as a child, and closing the server channel closes
    // the forwarded port.
    val handler = NodeDebugPortsHandler(EelNodeInterpreter())
    val server = ServerBootstrap().group(NioEventLoopGroup(1)).channel(NioServerSocketChannel::class.java).childHandler(handler).bind(loopback, 0).sync().channel()
    // Three separate node processes, each with its own inspector port.
    val ports = (1..3).map { startNode(file("g.js", "1")).port }
    // Each sender writes its port as text, then waits half a second before the next one connects.
    val senders = ports.take(2).map { debugPort ->
      Socket(loopback, (server.localAddress() as InetSocketAddress).port).apply { getOutputStream().write("$debugPort".toByteArray()); Thread.sleep(500) }
    }
    val process = NodeChromeDebugProcess(XDebugSession(project, "g"), LocalFileSystemFileFinder(), WipRemoteVmConnection(project = project))
    assertFalse(process.canTakeHeapSnapshot())
    handler.setDebugProcess(process)
    // readNBytes(8) blocks until the eight bytes of continue arrive.
    senders.forEach { assertEquals("continue", String(it.getInputStream().readNBytes(8))) }
    assertTrue(process.canTakeHeapSnapshot())
    // The main connection now uses a forwarded port; it is saved to check later that the port
    // closes.
    val forwardedPort = process.connection.address!!.port
    val third = InetSocketAddress(loopback, ports[2])
    handler.newDebugSessionAddress(third)
    assertNotNull(process.connectChildProcess(third).blockingGet(9000))
    handler.onServerChannelClosed()
    Thread.sleep(300)
    // After the server channel closes, connecting to the forwarded port must be refused.
    assertThrows<IOException> { Socket(loopback, forwardedPort) }
    server.close()
  }

  /**
   * Minimal PSI file with a name and an optional virtual file. It is open so tests can subclass it
   * as anonymous objects.
   */
  private open class Psi(override val name: String, override val virtualFile: VirtualFile? = null) : PsiFile

  /**
   * Coverage engine checks cover several rules. It applies only to JavaScriptDebugConfiguration,
   * and builds a suite only from its own enabled configuration. It keeps one annotator per
   * project, takes qualified names from the virtual file path, and shows project-view statistics
   * for /a.js but not for /.
   */
  @Test
  fun coverageEngineAnswersTheHost() {
    val engine = WipCoverageEngine()
    val configuration = JavaScriptDebugConfiguration(project)
    assertTrue(engine.isApplicableTo(configuration))
    assertFalse(engine.isApplicableTo(object : RunConfigurationBase<Unit>(project) {}))
    val runner = object : CoverageRunner {}
    val provider = object : CoverageFileProvider {}
    val suite = engine.createCoverageSuite("s", project, runner, provider, 5, engine.createCoverageEnabledConfiguration(configuration)) as WipCoverageSuite
    assertEquals(listOf("s", 5L, engine), listOf(suite.name, suite.timestamp, suite.coverageEngine))
    // A CoverageEnabledConfiguration not created by the engine gives null instead of a suite.
    assertNull(engine.createCoverageSuite("s", project, runner, provider, 5, object : CoverageEnabledConfiguration(configuration) {}))
    assertSame(engine, (engine.createEmptyCoverageSuite(runner) as WipCoverageSuite).coverageEngine)
    assertSame(engine.getCoverageAnnotator(project), engine.getCoverageAnnotator(project))
    val files = listOf(object : Psi("a"), JSFile {}, object : Psi("a"), XmlFile {}, Psi("a.css"), Psi("a.txt"))
    assertEquals(listOf(true, true, true, false), files.map { engine.coverageEditorHighlightingApplicableTo(it) })
    assertEquals(setOf("/a.js"), engine.getQualifiedNames(Psi("a.js", VirtualFile("/a.js"))))
    // Without a virtual file there is no path, so the name set is empty.
    assertEquals(emptySet<String>(), engine.getQualifiedNames(Psi("a.js")))
    assertEquals(listOf(true, false), listOf("/a.js", "/").map { engine.coverageProjectViewStatisticsApplicableTo(VirtualFile(it)) })
  }
}
