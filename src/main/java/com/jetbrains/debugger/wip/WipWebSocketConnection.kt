/*
 * Connects to a WIP VM by WebSocket URL instead of through a list of page connections. Each
 * channel runs an HTTP client codec, an aggregator that joins HTTP parts into whole messages, and
 * then a WebSocketHandler that gets this connection, the target address and the vmResult promise
 * to settle. Any call to the page-connection path fails.
 */
package com.jetbrains.debugger.wip

import com.intellij.openapi.project.Project
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpObjectAggregator
import java.net.InetSocketAddress
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.wip.MessagingLogger
import org.jetbrains.wip.WipVm

class WipWebSocketConnection(val webSocketUrl: String, val isNode: Boolean, project: Project) : WipRemoteVmConnection(project = project) {
  override fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<WipVm?>): Bootstrap {
    val bootstrap = createBootstrap()
    bootstrap.handler(object : ChannelInitializer<Channel>() {
      override fun initChannel(channel: Channel) {
        // The codec has to come before the aggregator, because the aggregator joins the decoded
        // parts. Each aggregated message is capped at 10 * 1024 * 1024 bytes.
        channel.pipeline().addLast(HttpClientCodec(),
                                   HttpObjectAggregator(10 * 1024 * 1024) /* 10 mb */,
                                   WebSocketHandler(this@WipWebSocketConnection, address, vmResult))
      }
    })
    return bootstrap
  }

  override fun processPageConnections(context: ChannelHandlerContext, debugMessageQueue: MessagingLogger?, pageConnections: List<PageConnection>, result: AsyncPromise<WipVm?>): Boolean {
    // This connection never lists page connections, so any call to this method throws a
    // RuntimeException.
    throw RuntimeException("Should not be called")
  }
}
