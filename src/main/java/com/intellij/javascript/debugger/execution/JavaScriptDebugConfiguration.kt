/*
 * A run configuration whose options type is Unit and which adds no behaviour of its own.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project

class JavaScriptDebugConfiguration(project: Project) : RunConfigurationBase<Unit>(project)
