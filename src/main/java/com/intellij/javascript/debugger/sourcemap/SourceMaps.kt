/*
 * Reads source maps: it parses only the JSON's sources array and resolves each entry against a
 * base URI. It also looks for a map file named after a script's local file with .map appended.
 */
package com.intellij.javascript.debugger.sourcemap

import com.google.gson.JsonParser
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.util.Urls
import java.io.File
import java.net.URI
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap

fun parseSourceMap(text: String, base: URI): SourceMap {
  val sources = JsonParser.parseString(text).asJsonObject.getAsJsonArray("sources")
  return SourceMap(sources.map { Urls.parse(base.resolve(it.asString).toString()) })
}

fun findSourceMapLocally(script: Script, process: JavaScriptDebugProcess<*>): SourceMap? {
  // Example: a script found at /app/x.js is checked for /app/x.js.map. A script with no local file
  // gives null.
  val file = File((process.finder.findFile(script.url) ?: return null).path + ".map")
  return if (file.isFile) parseSourceMap(file.readText(), file.toURI()) else null
}
