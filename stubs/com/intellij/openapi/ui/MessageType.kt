// Stand-in for the IDE host.
package com.intellij.openapi.ui

enum class MessageType { INFO, WARNING, ERROR }
