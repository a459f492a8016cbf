// Stand-in for the IDE host.
package com.intellij.openapi.module

interface Module
