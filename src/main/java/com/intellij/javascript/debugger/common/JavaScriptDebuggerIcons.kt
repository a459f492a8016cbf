/*
 * Supplies the remote debug configuration icon as a blank 16 by 16 ARGB image, fully transparent.
 */
package com.intellij.javascript.debugger.common

import java.awt.image.BufferedImage
import javax.swing.*

object JavaScriptDebuggerIcons {
  val JavaScript_remote_debug_configuration: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
