/*
 * Embedded HTML view for the debugger console, with script execution, JS calls with optional
 * string callbacks, key listeners, a JS bridge and page-ready hooks.
 */
package com.intellij.javascript.debugger.console

import com.intellij.openapi.Disposable
import java.awt.Color
import java.awt.Component
import java.awt.event.KeyListener

interface ConsoleHtmlPanel: Disposable {
  val component: Component

  fun load(mainUrl: String)

  fun executeScript(script: String): Any?

  fun runWhenPageReady(runnable: () -> Unit)

  fun callJS(method: String, vararg args: Any?)

  fun callJS(method: String, args: Array<Any?>, callback: (String) -> Unit)

  fun runSerializedRequestsBatch(serializedBatch: String)

  fun addKeyListener(keyListener: KeyListener)

  fun removeKeyListener(keyListener: KeyListener)

  fun onInit(function: () -> Unit)

  fun setBridge(jsBridge: JSBridge)

  fun setBackground(background: Color)

  fun openDevtools()
}
