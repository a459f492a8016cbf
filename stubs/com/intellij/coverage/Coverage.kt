// Stand-in for the IDE host.
package com.intellij.coverage

import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Path

/**
 * CoverageAnnotator declares no methods here, unlike IntelliJ's, which reports coverage text for
 * files and directories.
 */
interface CoverageAnnotator
interface CoverageFileProvider
interface CoverageRunner
interface CoverageSuite
/**
 * Holds no suites in this stub, unlike IntelliJ's CoverageSuitesBundle, which is built from
 * coverage suites and exposes them.
 */
class CoverageSuitesBundle

abstract class CoverageEngine {
  abstract fun isApplicableTo(conf: RunConfigurationBase<*>): Boolean
  abstract fun createCoverageEnabledConfiguration(conf: RunConfigurationBase<*>): CoverageEnabledConfiguration
  abstract fun createCoverageSuite(name: String, project: Project, runner: CoverageRunner, fileProvider: CoverageFileProvider, timestamp: Long): CoverageSuite
  abstract fun createCoverageSuite(name: String, project: Project, runner: CoverageRunner, fileProvider: CoverageFileProvider, timestamp: Long, config: CoverageEnabledConfiguration): CoverageSuite?
  abstract fun createEmptyCoverageSuite(coverageRunner: CoverageRunner): CoverageSuite
  abstract fun getCoverageAnnotator(project: Project): CoverageAnnotator
  abstract fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean
  abstract fun acceptedByFilters(psiFile: PsiFile, suite: CoverageSuitesBundle): Boolean
  abstract fun recompileProjectAndRerunAction(module: Module, suite: CoverageSuitesBundle, chooseSuiteAction: Runnable): Boolean
  abstract fun getQualifiedName(outputFile: Path, sourceFile: PsiFile): String?
  abstract fun getQualifiedNames(sourceFile: PsiFile): Set<String>
  abstract fun getPresentableText(): String
  open fun coverageProjectViewStatisticsApplicableTo(fileOrDir: VirtualFile) = false
  abstract fun createCoverageViewExtension(project: Project, suiteBundle: CoverageSuitesBundle): CoverageViewExtension
}
