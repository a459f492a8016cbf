// Stand-in for the IDE host.
package com.intellij.javascript.nodejs.interpreter

interface NodeJsInterpreter
