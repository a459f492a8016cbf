// Stand-in for the IDE host.
package io.netty.buffer

class ByteBufUtf8Writer(private val buffer: ByteBuf) {
  fun write(s: String) {
    ByteBufUtil.writeUtf8(buffer, s)
  }
}
