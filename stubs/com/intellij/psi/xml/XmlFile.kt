// Stand-in for the IDE host.
package com.intellij.psi.xml

import com.intellij.psi.PsiFile

interface XmlFile : PsiFile
