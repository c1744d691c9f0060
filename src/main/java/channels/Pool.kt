package channels

import app.tasks.TaskDispatcher
import java.util.concurrent.Executor
import pending.Pending
import pending.Slot

/** Moves Pendings from waiting to active (kind 4) and runs each with its cached slot (kind 3). */
class Pool(private val executor: Executor) {
    val active = LinkedHashSet<Pending>()
    val waiting = LinkedHashSet<Pending>()
    val cache = HashMap<Any?, Slot>()

    fun submit(p: Pending) {
        synchronized(this) { waiting.add(p) }
        executor.execute(TaskDispatcher(4, this, p))
    }

    fun schedule(p: Pending) {
        val key = p.slot?.key()
        val slot = if (key == null) p.slot else synchronized(this) { cache.getOrPut(key) { p.slot!! } }
        executor.execute(TaskDispatcher(3, p, slot))
    }
}
