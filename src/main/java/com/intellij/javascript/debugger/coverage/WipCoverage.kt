/*
 * Holds the data and wiring classes for coverage. The suite only stores what it was built with,
 * and the coverage-enabled configuration wraps a run configuration. The annotator is looked up per
 * project as a project service, and the view extension carries its annotator.
 */
package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.*
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.openapi.project.Project

class WipCoverageSuite(val name: String?, val project: Project?, val runner: CoverageRunner?, val fileProvider: CoverageFileProvider?, val timestamp: Long, val coverageEngine: CoverageEngine) : CoverageSuite {
  /**
   * Builds an empty suite: every field except the engine is null, and the timestamp is zero.
   */
  constructor(coverageEngine: CoverageEngine) : this(null, null, null, null, 0, coverageEngine)
}

class WipCoverageEnabledConfiguration(configuration: RunConfigurationBase<*>) : CoverageEnabledConfiguration(configuration)

class WipCoverageAnnotator(val project: Project) : CoverageAnnotator {
  companion object {
    fun getInstance(project: Project) = project.getService(WipCoverageAnnotator::class.java)
  }
}

class WipCoverageViewExtension(project: Project, suitesBundle: CoverageSuitesBundle, val annotator: CoverageAnnotator) : CoverageViewExtension(project, suitesBundle)
