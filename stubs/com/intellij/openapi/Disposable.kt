// Stand-in for the IDE host.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
