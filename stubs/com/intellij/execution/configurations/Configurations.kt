// Stand-in for the IDE host.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

interface RunProfile

abstract class RunConfigurationBase<T>(val project: Project) : RunProfile
