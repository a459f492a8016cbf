// Stand-in for the script-debugger library.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url

open class SourceMap(val sources: List<Url>)

class NestedSourceMap(val childMap: SourceMap, val parentMap: SourceMap) : SourceMap(parentMap.sources)
