// Stand-in for the IDE host.
package com.intellij.javascript.nodejs

import java.net.InetAddress

object NodeCommandLineUtil {
  fun getNodeLoopbackAddress(): InetAddress = InetAddress.getLoopbackAddress()
}
