// Stand-in for the IDE host.
package com.intellij.javascript.backend.scriptDebugger

import com.intellij.openapi.project.Project
import org.jetbrains.debugger.connection.RemoteVmConnection

interface NodeVmConnectionFactory {
  fun createVmConnection(project: Project): RemoteVmConnection<*>
}
