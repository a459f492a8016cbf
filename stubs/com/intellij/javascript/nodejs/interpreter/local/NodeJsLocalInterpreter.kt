// Stand-in for the IDE host.
package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import java.io.File

class NodeJsLocalInterpreter(val path: String) : NodeJsInterpreter {
  val isElectron get() = File(path).name.lowercase().startsWith("electron")
}
