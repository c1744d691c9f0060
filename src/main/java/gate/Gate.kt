package gate

import app.tasks.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/** Runs queued tasks on [executor], at most [permits] at once, each through kind 2. */
class Gate(permits: Int, private val executor: Executor) {
    val semaphore = Semaphore(permits)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    fun execute(task: Runnable) {
        queue.add(task)
        finish()
    }

    /** Starts queued tasks while a permit can be had; kind 2 calls it when a task ends. */
    fun finish() {
        while (queue.isNotEmpty() && semaphore.tryAcquire()) {
            val task = queue.poll()
            if (task == null) semaphore.release()
            else executor.execute(TaskDispatcher(2, this, task))
        }
    }
}
