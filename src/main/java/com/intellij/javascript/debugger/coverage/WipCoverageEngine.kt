/*
 * Adds code coverage to JavaScriptDebugConfiguration runs, with WipCoverageSuite holding the
 * results. Source files are matched to coverage data by their virtual file path, used as the
 * qualified name. Results are shown by the project's WipCoverageAnnotator, which the coverage view
 * extension also receives.
 */
package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.CoverageAnnotator
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageFileProvider
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.javascript.debugger.JSDebuggerCssSupport
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import java.nio.file.Path

internal class WipCoverageEngine : CoverageEngine() {

  override fun isApplicableTo(conf: RunConfigurationBase<*>): Boolean {
    return conf is JavaScriptDebugConfiguration
  }

  override fun createCoverageEnabledConfiguration(conf: RunConfigurationBase<*>): CoverageEnabledConfiguration {
    return WipCoverageEnabledConfiguration(conf)
  }

  override fun createCoverageSuite(name: String,
                                   project: Project,
                                   runner: CoverageRunner,
                                   fileProvider: CoverageFileProvider,
                                   timestamp: Long): CoverageSuite {
    return WipCoverageSuite(name, project, runner, fileProvider, timestamp, this)
  }

  override fun createCoverageSuite(name: String,
                                   project: Project,
                                   runner: CoverageRunner,
                                   fileProvider: CoverageFileProvider,
                                   timestamp: Long,
                                   config: CoverageEnabledConfiguration): CoverageSuite? {
    // Suites are only made for configurations this engine created; for any other configuration
    // null means no suite.
    return if (config is WipCoverageEnabledConfiguration) {
      WipCoverageSuite(name, project, runner, fileProvider, timestamp, this)
    }
    else {
      null
    }
  }

  override fun createEmptyCoverageSuite(coverageRunner: CoverageRunner): CoverageSuite {
    return WipCoverageSuite(this)
  }

  override fun getCoverageAnnotator(project: Project): CoverageAnnotator {
    return WipCoverageAnnotator.getInstance(project)
  }

  /**
   * Editor highlighting covers JavaScript files, XML files such as HTML, and any file the CSS
   * support counts as a stylesheet.
   */
  override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean {
    return psiFile is JSFile
           || psiFile is XmlFile
           || JSDebuggerCssSupport.isStylesheetFile(psiFile)
  }

  /**
   * No file is left out; every file in the suite is accepted.
   */
  override fun acceptedByFilters(psiFile: PsiFile, suite: CoverageSuitesBundle): Boolean {
    return true
  }

  /**
   * Returning false means no recompile-and-rerun is offered for these suites.
   */
  override fun recompileProjectAndRerunAction(module: Module, suite: CoverageSuitesBundle, chooseSuiteAction: Runnable): Boolean {
    return false
  }

  override fun getQualifiedName(outputFile: Path, sourceFile: PsiFile): String? = getQName(sourceFile)

  /**
   * A file with no virtual file, such as one only in memory, has no name and so no coverage data.
   */
  private fun getQName(sourceFile: PsiFile): String? = sourceFile.virtualFile?.path

  override fun getQualifiedNames(sourceFile: PsiFile): Set<String> {
    // A missing path gives an empty set rather than a set holding null.
    return getQName(sourceFile)?.let { setOf(it) } ?: emptySet()
  }

  override fun getPresentableText() = "JavaScriptWipCoverage"

  /**
   * Project view statistics are shown for files only, never for directories.
   */
  override fun coverageProjectViewStatisticsApplicableTo(fileOrDir: VirtualFile) = !fileOrDir.isDirectory

  override fun createCoverageViewExtension(project: Project, suiteBundle: CoverageSuitesBundle): CoverageViewExtension {
    val coverageAnnotator = getCoverageAnnotator(project)
    return WipCoverageViewExtension(project, suiteBundle, coverageAnnotator)
  }
}
