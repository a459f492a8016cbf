/*
 * Receives console output as a stream of calls: typed messages, tokens, nested groups, traces,
 * repeat counts and batched updates.
 */
package com.intellij.javascript.debugger.console

interface MessagePrinter {
  fun startMessage(type: MessageType, level: String, source: String)

  fun print(tokens: List<PrintableEntity?>)

  fun print(token: PrintableEntity)

  fun startGroup(groupName: String, collapsed: Boolean)

  fun endGroup()

  fun clear()

  fun startTrace()

  fun endTrace()

  fun increaseLastMessageRepeatCount()

  suspend fun runInBatch(block: () -> Unit)
}
