// Stand-in for the IDE host.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiFile {
  val name: String
  val virtualFile: VirtualFile?
}
