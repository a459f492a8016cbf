/*
 * Netty handler that upgrades a channel to a WebSocket (version 13, with no frame size limit) and
 * then feeds text frames to a WipVm. The first inbound message must be the HTTP upgrade response.
 * When it arrives, the handshake is finished, a WipVm is created on the channel and published
 * through vmResult, and later text frames go to that VM.
 */
package com.jetbrains.debugger.wip

import io.netty.channel.*
import io.netty.handler.codec.http.*
import io.netty.handler.codec.http.websocketx.*
import java.net.*
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.wip.WipVm

/**
 * When no url is passed, it comes from the connection's webSocketUrl, and the cast throws unless
 * the connection is a WipWebSocketConnection.
 */
class WebSocketHandler(connection: WipRemoteVmConnection, private val address: InetSocketAddress, private val vmResult: AsyncPromise<WipVm?>, url: String = (connection as WipWebSocketConnection).webSocketUrl, private val title: String? = null) : SimpleChannelInboundHandler<Any>() {
  private val handshaker = WebSocketClientHandshakerFactory.newHandshaker(URI(url), WebSocketVersion.V13, null, false, EmptyHttpHeaders.INSTANCE, Int.MAX_VALUE)
  private var vm: WipVm? = null

  override fun channelActive(context: ChannelHandlerContext) {
    handshaker.handshake(context.channel())
  }

  override fun channelRead0(context: ChannelHandlerContext, message: Any) {
    // After the handshake, frames other than text frames are dropped.
    if (handshaker.isHandshakeComplete) {
      if (message is TextWebSocketFrame) vm?.messageReceived(message.text())
      return
    }
    // Before the handshake completes, the message is cast to FullHttpResponse, so the pipeline
    // must aggregate HTTP messages ahead of this handler.
    handshaker.finishHandshake(context.channel(), message as FullHttpResponse)
    vm = WipVm(context.channel(), title)
    vmResult.setResult(vm)
  }

  override fun channelInactive(context: ChannelHandlerContext) {
    // Any channel close reports the target address as the failure.
    vmResult.setError("Connection to $address closed")
  }

  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    vmResult.setError(cause)
    context.close()
  }
}
