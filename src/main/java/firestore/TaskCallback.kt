package firestore

import com.google.android.gms.tasks.TaskCompletionSource

/** The handle through which the Firestore kinds report; the caller reads the outcome from task. */
class TaskCallback : TaskCompletionSource<Any?>() {
    fun complete(result: Any?) {
        setResult(result)
    }
}
