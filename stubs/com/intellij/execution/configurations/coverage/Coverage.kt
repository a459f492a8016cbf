// Stand-in for the IDE host.
package com.intellij.execution.configurations.coverage

import com.intellij.execution.configurations.RunConfigurationBase

abstract class CoverageEnabledConfiguration(val configuration: RunConfigurationBase<*>)
