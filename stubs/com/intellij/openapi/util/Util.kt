// Stand-in for the IDE host.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>) = data[key] as T?
  fun <T : Any> putUserData(key: Key<T>, value: T) {
    data[key] = value
  }
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  fun newDisposable() = object : Disposable { override fun dispose() {} }
  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { ArrayList() }.add(child)
  }
  fun dispose(disposable: Disposable) {
    // Children are disposed in registration order here; the IDE's Disposer disposes them in
    // reverse order.
    synchronized(this) { children.remove(disposable) }?.forEach(::dispose)
    disposable.dispose()
  }
}
