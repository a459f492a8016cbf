// Stand-in for the IDE host.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

/**
 * Services here need a constructor taking Project, unlike the platform, which also allows one with
 * no arguments.
 */
open class Project {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  fun <T : Any> getService(c: Class<T>): T = c.cast(services.computeIfAbsent(c) { c.getConstructor(Project::class.java).newInstance(this) })
}
