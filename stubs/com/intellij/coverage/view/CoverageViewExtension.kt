// Stand-in for the IDE host.
package com.intellij.coverage.view

import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.openapi.project.Project

abstract class CoverageViewExtension(val project: Project, val suitesBundle: CoverageSuitesBundle)
