// Stand-in for the IDE host.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String) {
  val isDirectory get() = File(path).isDirectory
}

object VirtualFileManager {
  fun extractPath(url: String) = url.substringAfter("://")
}
