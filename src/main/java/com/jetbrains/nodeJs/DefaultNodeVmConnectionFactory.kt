/*
 * Gives Node.js debugging a plain WipRemoteVmConnection for the given project, leaving every other
 * constructor parameter at its default.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.backend.scriptDebugger.NodeVmConnectionFactory
import com.intellij.openapi.project.Project
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import org.jetbrains.debugger.connection.RemoteVmConnection

class DefaultNodeVmConnectionFactory : NodeVmConnectionFactory {
  override fun createVmConnection(project: Project): RemoteVmConnection<*> {
    return WipRemoteVmConnection(project = project)
  }
}
