// Stand-in for the IDE host.
package com.intellij.openapi.actionSystem

import com.intellij.xdebugger.XDebugSession

/**
 * Holds the session directly, whereas the platform event supplies it through a data context.
 */
class AnActionEvent(val session: XDebugSession?)

open class AnAction {
  open fun actionPerformed(e: AnActionEvent) {}
}

enum class Anchor { BEFORE, AFTER }

class Constraints(val anchor: Anchor, val relativeToActionId: String)

class DefaultActionGroup {
  val ids = ArrayList<String>()
  val actions = ArrayList<AnAction>()
  fun add(action: AnAction, id: String, index: Int = ids.size) {
    ids.add(index, id)
    actions.add(index, action)
  }
  fun addAction(action: AnAction, constraints: Constraints) {
    val at = ids.indexOf(constraints.relativeToActionId)
    add(action, action.javaClass.simpleName, if (at < 0) ids.size else if (constraints.anchor == Anchor.BEFORE) at else at + 1)
  }
}
