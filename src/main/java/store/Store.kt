package store

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** A Firestore instance's local data: [entries] in memory, one file each in [folder] once flushed. */
class Store(val folder: File) {
    val entries = ConcurrentHashMap<String, String>()
    val queue = Queue()

    fun flush() {
        folder.mkdirs()
        for ((name, value) in entries) File(folder, name).writeText(value)
    }

    /** Runs the store's actions one at a time, off the caller's thread. */
    class Queue {
        private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

        fun <T> submit(action: Callable<T>): Task<T> = Tasks.call(executor, action)
    }
}
