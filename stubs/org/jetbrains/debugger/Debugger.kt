// Stand-in for the script-debugger library.
package org.jetbrains.debugger

import com.intellij.util.Url
import io.netty.channel.Channel
import org.jetbrains.debugger.sourcemap.SourceMap

interface Vm {
  var presentableName: String
  val channel: Channel
}

class Script(val url: Url) {
  var sourceMap: SourceMap? = null
}
