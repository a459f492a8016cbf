// Stand-in for the IDE host.
package com.intellij.lang.javascript.psi

import com.intellij.psi.PsiFile

interface JSFile : PsiFile
