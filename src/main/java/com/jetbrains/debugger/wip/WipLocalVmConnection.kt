/*
 * Local variants of the remote connection: they allow 25 connect attempts. The exclusive variant
 * closes the HTTP channel used for page discovery before it opens the debugger WebSocket.
 */
package com.jetbrains.debugger.wip

import com.intellij.openapi.project.Project
import io.netty.channel.ChannelHandlerContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.wip.*

open class WipLocalVmConnection(project: Project) : WipRemoteVmConnection(project = project) {
  override val connectAttempts = 25
}

class WipWithExclusiveWebsocketChannelVmConnection(project: Project) : WipLocalVmConnection(project) {
  override fun connectDebugger(page: PageConnection, context: ChannelHandlerContext, result: AsyncPromise<WipVm?>, debugMessageQueue: MessagingLogger?) {
    // super.connectDebugger runs in the close future's listener, so the WebSocket connection
    // starts only after the close has finished.
    context.channel().close().addListener { super.connectDebugger(page, context, result, debugMessageQueue) }
  }
}
