// Stand-in for the IDE host.
package com.intellij.util.io.socketConnection

enum class ConnectionStatus { NOT_CONNECTED, WAITING_FOR_CONNECTION, CONNECTED, DISCONNECTED, CONNECTION_FAILED, DETACHED }

class ConnectionState(val status: ConnectionStatus, val message: String = status.name)
