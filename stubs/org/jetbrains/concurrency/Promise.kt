// Stand-in for the script-debugger library.
package org.jetbrains.concurrency

import java.util.concurrent.*

open class Promise<T>(protected val future: CompletableFuture<T>) {
  fun <R> then(handler: (T) -> R): Promise<R> = Promise(future.thenApply(handler))
  fun onSuccess(handler: (T) -> Unit) = apply { future.thenAccept(handler) }
  fun onError(handler: (Throwable) -> Unit) = apply { future.exceptionally { handler((it as? CompletionException)?.cause ?: it); null } }
  fun blockingGet(timeoutMs: Int): T = future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
  companion object {
    // Succeeds once every promise settles, rejected ones included, unlike the library's all, which
    // rejects when any input fails.
    fun all(promises: List<Promise<*>>) = Promise(CompletableFuture.allOf(*promises.map { it.future.handle { _, _ -> } }.toTypedArray()))
  }
}

class AsyncPromise<T> : Promise<T>(CompletableFuture()) {
  fun setResult(result: T) = future.complete(result)
  fun setError(error: Throwable) = future.completeExceptionally(error)
  fun setError(message: String) = setError(RuntimeException(message))
}
