// Stand-in for the IDE host.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String, defaultValue: Boolean = false) = System.getProperty(key)?.toBoolean() ?: defaultValue
}
