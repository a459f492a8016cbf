// Stand-in for the script-debugger library.
package org.jetbrains.debugger.connection

import com.intellij.util.io.socketConnection.*
import io.netty.bootstrap.Bootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.util.concurrent.DefaultThreadFactory
import java.net.InetSocketAddress
import java.util.concurrent.*
import org.jetbrains.concurrency.*
import org.jetbrains.debugger.Vm

abstract class RemoteVmConnection<T : Vm> {
  @Volatile var address: InetSocketAddress? = null
  @Volatile var vm: T? = null
  private val listeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
  protected open val connectAttempts = 1
  fun stateChanged(listener: (ConnectionState) -> Unit) {
    listeners.add(listener)
  }
  fun setState(status: ConnectionStatus, message: String = status.name) {
    listeners.forEach { it(ConnectionState(status, message)) }
  }
  abstract fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<T?>): Bootstrap
  fun createBootstrap(): Bootstrap = Bootstrap().group(loop).channel(NioSocketChannel::class.java)
  fun open(address: InetSocketAddress): Promise<T> {
    this.address = address
    setState(ConnectionStatus.WAITING_FOR_CONNECTION)
    val result = AsyncPromise<T?>()
    connect(createBootstrap(address, result), address, result, connectAttempts)
    return result.then { vm ->
      this.vm = vm
      vm!!.channel.closeFuture().addListener { setState(ConnectionStatus.DISCONNECTED) }
      setState(ConnectionStatus.CONNECTED)
      vm
    }.onError { setState(ConnectionStatus.CONNECTION_FAILED, it.message ?: it.toString()) }
  }
  private fun connect(bootstrap: Bootstrap, address: InetSocketAddress, result: AsyncPromise<T?>, attempts: Int) {
    bootstrap.connect(address).addListener {
      if (it.isSuccess) return@addListener
      if (attempts > 1) loop.schedule({ connect(bootstrap, address, result, attempts - 1) }, 200, TimeUnit.MILLISECONDS)
      else result.setError(it.cause())
    }
  }
  fun close() {
    vm?.channel?.close()
  }
  companion object {
    private val loop = NioEventLoopGroup(2, DefaultThreadFactory("vm-connection", true))
  }
}
