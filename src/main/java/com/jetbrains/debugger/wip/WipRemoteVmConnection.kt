/*
 * Connects to a debugging target in two HTTP steps over Netty. It requests GET /json, parses the
 * page list and opens a second connection with a WebSocketHandler to the first page that has a
 * WebSocket debugger URL. Both steps use the pipeline that httpBootstrap builds. Failures are
 * reported through the result promise rather than thrown. Subclasses can change how a page is
 * picked and how the debugger connection opens by overriding processPageConnections and
 * connectDebugger.
 */
package com.jetbrains.debugger.wip

import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import io.netty.bootstrap.Bootstrap
import io.netty.channel.*
import io.netty.handler.codec.http.*
import java.net.InetSocketAddress
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.wip.*

open class WipRemoteVmConnection(val connectionSuffix: String = "", val project: Project) : RemoteVmConnection<WipVm>() {
  override fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<WipVm?>) = httpBootstrap {
    object : SimpleChannelInboundHandler<FullHttpResponse>() {
      override fun channelActive(context: ChannelHandlerContext) {
        val request = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/json")
        request.headers().set(HttpHeaderNames.HOST, "${address.hostString}:${address.port}")
        context.writeAndFlush(request)
      }

      override fun channelRead0(context: ChannelHandlerContext, response: FullHttpResponse) {
        // A page with no title or no WebSocket URL keeps null there rather than being dropped;
        // processPageConnections does the choosing.
        val pages = JsonParser.parseString(response.content().toString(Charsets.UTF_8)).asJsonArray.map {
          val page = it.asJsonObject
          PageConnection(page["webSocketDebuggerUrl"]?.asString, page["title"]?.asString)
        }
        processPageConnections(context, null, pages, vmResult)
      }

      override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
        vmResult.setError(cause)
        context.close()
      }
    }
  }

  private fun httpBootstrap(handler: () -> ChannelHandler): Bootstrap = createBootstrap().handler(object : ChannelInitializer<Channel>() {
    override fun initChannel(channel: Channel) {
      // The aggregator joins responses with up to 10 * 1024 * 1024 bytes of content into a
      // FullHttpResponse, which both handlers expect.
      channel.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(10 * 1024 * 1024), handler())
    }
  })

  open fun processPageConnections(context: ChannelHandlerContext, debugMessageQueue: MessagingLogger?, pageConnections: List<PageConnection>, result: AsyncPromise<WipVm?>): Boolean {
    // An empty list, or one where no page has a WebSocket URL, fails the result and returns false.
    val page = pageConnections.firstOrNull { it.webSocketDebuggerUrl != null }
    if (page == null) {
      result.setError("No page to debug at $address")
      return false
    }
    connectDebugger(page, context, result, debugMessageQueue)
    return true
  }

  open fun connectDebugger(page: PageConnection, context: ChannelHandlerContext, result: AsyncPromise<WipVm?>, debugMessageQueue: MessagingLogger?) {
    // address must already be set on this connection. The WebSocket connects to the same host and
    // port as the /json request, while the handshake uses the page's URL.
    val address = address!!
    httpBootstrap { WebSocketHandler(this, address, result, page.webSocketDebuggerUrl!!, page.title) }.connect(address).addListener {
      // Only a failed TCP connect is reported here; handshake failures reach the result through
      // WebSocketHandler.
      if (!it.isSuccess) result.setError(it.cause())
    }
  }
}

class PageConnection(val webSocketDebuggerUrl: String?, val title: String?)
