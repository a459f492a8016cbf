// Stand-in for the script-debugger library.
package org.jetbrains.wip

import com.google.gson.*
import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.*
import org.jetbrains.debugger.Vm

class MessagingLogger

class WipVm(override val channel: Channel, val title: String?) : Vm {
  override var presentableName = title ?: "VM"
  private val lastId = AtomicInteger()
  private val replies = ConcurrentHashMap<Int, AsyncPromise<JsonObject>>()
  private val eventListeners = CopyOnWriteArrayList<(String, JsonObject) -> Unit>()
  private val readyListeners = ArrayList<() -> Unit>()
  private var ready = false
  fun send(method: String, params: Map<String, Any?> = emptyMap()): Promise<JsonObject> {
    val id = lastId.incrementAndGet()
    val reply = AsyncPromise<JsonObject>()
    replies[id] = reply
    channel.writeAndFlush(TextWebSocketFrame(Gson().toJson(mapOf("id" to id, "method" to method, "params" to params))))
    return reply
  }
  fun addEventListener(listener: (method: String, params: JsonObject) -> Unit) {
    eventListeners.add(listener)
  }
  fun messageReceived(text: String) {
    val message = JsonParser.parseString(text).asJsonObject
    val reply = message["id"]?.let { replies.remove(it.asInt) }
    val error = message.getAsJsonObject("error")
    when {
      reply == null -> eventListeners.forEach {
        try { it(message["method"].asString, message.getAsJsonObject("params") ?: JsonObject()) } catch (e: Exception) { e.printStackTrace() }
      }
      error != null -> reply.setError(error["message"].asString)
      else -> reply.setResult(message.getAsJsonObject("result"))
    }
  }
  fun addReadyListener(listener: () -> Unit) {
    if (synchronized(readyListeners) { ready || !readyListeners.add(listener) }) listener()
  }
  fun ready() {
    synchronized(readyListeners) { ready = true; readyListeners.toList().also { readyListeners.clear() } }.forEach { it() }
  }
}
