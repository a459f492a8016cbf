// Stand-in for the IDE host.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase

class Content(val component: Any, val displayName: String) : UserDataHolderBase() {
  @Volatile var alerted = false
  fun fireAlert() {
    alerted = true
  }
}
