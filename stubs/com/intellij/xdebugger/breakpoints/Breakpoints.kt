// Stand-in for the IDE host.
package com.intellij.xdebugger.breakpoints

class XLineBreakpoint(val fileUrl: String, val line: Int)

abstract class XBreakpointHandler {
  abstract fun registerBreakpoint(breakpoint: XLineBreakpoint)
}
