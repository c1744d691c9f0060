/*
 * The README's example: a caller of the library running a few kinds under Robolectric and
 * printing what each did. Run it with: mvn -q test -Dtest=Example
 */
import android.os.Looper
import app.tasks.CompletionImpl
import app.tasks.TaskDispatcher
import firestore.FirestoreHandle
import firestore.FirestoreRegistry
import firestore.TaskCallback
import futures.Wrapper
import java.io.File
import java.util.concurrent.Callable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sharing.SharedFilesHolder
import store.Store

/**
 * Robolectric supplies the Android classes on the JVM, such as Looper, Handler and the application
 * context.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val future = CompletionImpl()
        // run() is called on this thread, and get() waits for the Callable's value, which is 55.
        TaskDispatcher(1, Callable { (1..10).sum() }, Wrapper<CompletionImpl, Any?>(future)).run()
        println("kind 1: the sum of 1..10 reached the future as ${future.get()}")

        val context = RuntimeEnvironment.getApplication()
        // Dispatch reads the listener only when it runs and does nothing while it is null, so the
        // listener is set before kind 5 runs.
        SharedFilesHolder.listener = { batch ->
            for (file in batch) println("kind 5: ${file["name"]} (${file["type"]}) copied to ${file["path"]}")
        }
        // Both names end in "notes.txt", the same kind of clash that SharedFilesTest expects to be
        // renamed with a " (1)" suffix.
        val incoming = arrayListOf(
            Triple("notes.txt", "text/plain", "first".byteInputStream()),
            Triple("download/notes.txt", "text/plain", "second".byteInputStream()),
        )
        TaskDispatcher(5, context, incoming).run()
        // The batch reaches the listener through a Runnable posted to the main looper. Robolectric
        // runs posted work only when the looper is idled, so nothing prints without this step.
        shadowOf(Looper.getMainLooper()).idle()

        val handle = FirestoreHandle("example", File(context.filesDir, "example-db"))
        // The cast is needed because Engine.store is typed Any?.
        val store = FirestoreRegistry.getFirestore(handle).k.store as Store
        store.entries["greeting"] = "hello"
        val callback = TaskCallback()
        // Tasks.await refuses the main thread, so the dispatch runs on its own thread, and join()
        // makes sure the callback has settled before it is read.
        Thread(TaskDispatcher(17, handle, callback)).apply { start() }.join()
        // FirestoreKindsTest expects kind 17 to write one file per entry and then empty the
        // entries, so this prints [greeting] and 0.
        println("kind 17: succeeded=${callback.task.isSuccessful}, files on disk ${handle.folder.list()!!.toList()}, " +
            "entries in memory ${store.entries.size}")
    }
}
