// Stand-in for the IDE host.
package com.intellij.util

import java.net.URI

data class Url(val scheme: String?, val authority: String?, val path: String) {
  val isInLocalFileSystem get() = scheme == "file"
  fun toExternalForm() = if (scheme == null) path else if (authority == null && scheme != "file") "$scheme:$path" else "$scheme://${authority ?: ""}$path"
}

object Urls {
  fun newLocalFileUrl(path: String) = Url("file", null, path)
  /**
   * Throws on malformed input, where the platform's parse gives null.
   */
  fun parse(url: String) = URI(url).let { if (it.isOpaque) Url(it.scheme, null, it.schemeSpecificPart) else Url(it.scheme, it.authority, it.path ?: "") }
}
