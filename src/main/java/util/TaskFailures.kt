package util

import firestore.TaskCallback
import java.util.concurrent.ExecutionException

object TaskFailures {
    /** Fails [callback] with the real cause: Tasks.await wraps a task's failure in ExecutionException. */
    fun fail(callback: TaskCallback, e: Exception) {
        val cause = e.cause
        callback.setException(if (e is ExecutionException && cause is Exception) cause else e)
    }
}
