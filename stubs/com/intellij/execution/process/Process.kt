// Stand-in for the IDE host.
package com.intellij.execution.process

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "")

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent) {}
}

open class ProcessHandler(private vararg val command: String) {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  lateinit var process: Process
  @Volatile var isStartNotified = false
  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }
  /**
   * Launches the command itself; in the IDE the process is already running before startNotify,
   * which only starts notification.
   */
  fun startNotify() {
    process = ProcessBuilder(*command).start()
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
    for (stream in listOf(process.inputStream, process.errorStream)) {
      thread(isDaemon = true) { stream.bufferedReader().forEachLine { line -> listeners.forEach { it.onTextAvailable(ProcessEvent(this, line + "\n")) } } }
    }
  }
}
