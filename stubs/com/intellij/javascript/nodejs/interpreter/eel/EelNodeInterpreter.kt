// Stand-in for the IDE host.
package com.intellij.javascript.nodejs.interpreter.eel

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.net.*
import kotlin.concurrent.thread

class EelNodeInterpreter : NodeJsInterpreter {
  fun bindLocalPortAndProxyToRemote(port: Int, disposable: Disposable): Int {
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    Disposer.register(disposable) { server.close() }
    thread(isDaemon = true) {
      while (true) {
        val local = runCatching { server.accept() }.getOrNull() ?: break
        val remote = Socket(InetAddress.getLoopbackAddress(), port)
        thread(isDaemon = true) { pipe(local, remote) }
        thread(isDaemon = true) { pipe(remote, local) }
      }
    }
    return server.localPort
  }
  private fun pipe(from: Socket, to: Socket) {
    runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
    from.close()
    to.close()
  }
}
