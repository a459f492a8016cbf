/*
 * Maps a debugger script URL to a virtual file: the local finder accepts only local-filesystem
 * URLs, and the remote finder passes every URL unchanged to the finder it wraps.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

interface DebuggableFileFinder {
  fun findFile(url: Url): VirtualFile?
}

class LocalFileSystemFileFinder : DebuggableFileFinder {
  override fun findFile(url: Url) = if (url.isInLocalFileSystem) VirtualFile(url.path) else null
}

class RemoteDebuggingFileFinder(private val fileFinder: DebuggableFileFinder) : DebuggableFileFinder {
  override fun findFile(url: Url) = fileFinder.findFile(url)
}
