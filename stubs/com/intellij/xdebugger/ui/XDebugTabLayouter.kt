// Stand-in for the IDE host.
package com.intellij.xdebugger.ui

import com.intellij.execution.ui.RunnerLayoutUi

open class XDebugTabLayouter {
  open fun registerAdditionalContent(ui: RunnerLayoutUi) {}
}
