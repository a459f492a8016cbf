// Stand-in for the IDE host.
package com.intellij.javascript.nodejs.debug

import com.intellij.execution.configurations.RunProfile

interface NodeDebugRunConfiguration : RunProfile {
  val configuredDebugPort: Int
}
