package app.tasks

import java.util.concurrent.CompletableFuture

/** The Future that kind 1 completes with its Callable's value or exception. */
class CompletionImpl : CompletableFuture<Any?>() {
    fun setResult(value: Any?) {
        complete(value)
    }

    fun setException(e: Exception) {
        completeExceptionally(e)
    }
}
