/*
 * Gathers debug addresses reported by Node processes, either as port numbers read from a Netty
 * channel or through newDebugSessionAddress, and attaches the debugger to them. The first address
 * completes firstPortFuture and becomes the main connection, opened once setDebugProcess is
 * called. Later addresses become child VMs and are queued in openedConnections until a debug
 * process is set. When an address came with a channel, "continue" is written back once its VM is
 * ready.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.eel.EelNodeInterpreter
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtf8Writer
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import org.jetbrains.wip.WipVm

@ChannelHandler.Sharable
class NodeDebugPortsHandler(private val interpreter: NodeJsInterpreter) : ChannelInboundHandlerAdapter(), NodeDebugConnectionGateway.DebugSessionAddressListener {
  private val serverChannelDisposable: Disposable = Disposer.newDisposable()

  private val firstPortFuture = CompletableFuture<DebugConnection>()

  private val lock = Any()
  private val openedConnections = ArrayList<DebugConnection>()
  private var debugProcess: NodeChromeDebugProcess? = null

  override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
    msg as ByteBuf
    try {
      // The whole buffer is parsed as one decimal port, for example "9229". Text that is not a
      // number throws, but the finally block still releases the buffer.
      val debugPort = Integer.parseInt(msg.toString(StandardCharsets.UTF_8))

      val localDebugPort = if (interpreter is EelNodeInterpreter) {
        // The remote port is proxied to a local port, and the proxy is tied to
        // serverChannelDisposable, which onServerChannelClosed disposes.
        interpreter.bindLocalPortAndProxyToRemote(debugPort, serverChannelDisposable)
      } else debugPort

      processNewDebugAddress(DebugConnection(getDebugAddress(localDebugPort), ctx.channel()))
    }
    finally {
      msg.release()
    }
  }

  private fun processNewDebugAddress(debugConnection: DebugConnection) {
    // complete returns true only for the first address, which is handled later by setDebugProcess.
    if (firstPortFuture.complete(debugConnection)) {
      return
    }

    // Shares the lock with setDebugProcess, so an address that arrives during setup is either
    // queued and then flushed, or attached directly.
    synchronized(lock) {
      val debugProcess = debugProcess
      if (debugProcess != null) {
        addChildVm(debugProcess, debugConnection)
      }
      else {
        openedConnections.add(debugConnection)
      }
    }
  }

  // once the VM is ready, tells the waiting process over its channel to continue
  private fun continueVm(channel: Channel?, vm: WipVm) {
    if (channel != null) {
      vm.addReadyListener {
        val answer = ByteBufAllocator.DEFAULT.buffer()
        ByteBufUtf8Writer(answer).write("continue")
        channel.writeAndFlush(answer)
      }
    }
  }

  fun setDebugProcess(debugProcess: NodeChromeDebugProcess) {
    with(debugProcess.connection) {
      // If the first port has already arrived, this runs at once; otherwise it runs when the port
      // arrives.
      firstPortFuture.thenAccept { debugConnection ->
        open(debugConnection.debugAddress).then {
          continueVm(debugConnection.channel, it)
        }
      }
    }
    synchronized(lock) {
      this.debugProcess = debugProcess

      // Attaches the child addresses that arrived before any debug process was set.
      for (debugConnection in openedConnections) {
        addChildVm(debugProcess, debugConnection)
      }
      openedConnections.clear()
    }
  }

  private fun addChildVm(debugProcess: NodeChromeDebugProcess, debugConnection: DebugConnection) {
    debugProcess.connectChildProcess(debugConnection.debugAddress).then {
      continueVm(debugConnection.channel, it)
    }
  }

  private fun getDebugAddress(debugPort: Int) = InetSocketAddress(NodeCommandLineUtil.getNodeLoopbackAddress(), debugPort)

  override fun newDebugSessionAddress(debugSessionAddress: InetSocketAddress) {
    // There is no channel here, so no "continue" reply is sent for this address.
    processNewDebugAddress(DebugConnection(debugSessionAddress, null))
  }

  class DebugConnection internal constructor(val debugAddress: InetSocketAddress, val channel: Channel?)

  fun onServerChannelClosed() {
    Disposer.dispose(serverChannelDisposable)
  }
}
