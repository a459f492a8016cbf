// Stand-in for the IDE host.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler

class ExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)

open class ExecutionResult(val processHandler: ProcessHandler)
