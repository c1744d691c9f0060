/*
 * Checks kinds 0, 1 and 2 by calling TaskDispatcher.run() directly on the test thread. Kind 0 is
 * judged by what a Runnable sees while it runs. Kind 1 is judged by the state of a CompletionImpl
 * future. Kind 2 is judged by the order in which a Gate with a single permit starts its tasks.
 */
package app.tasks

import android.os.Process
import android.os.StrictMode
import futures.Wrapper
import gate.Gate
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreKindsTest {
    @Test
    fun kind0AppliesPriorityAndPolicyOnTheCallingThread() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        val seen = ArrayList<Any>()
        // The thread's priority and policy are read from inside the task, so each kind 0 run is
        // seen while its settings are in force.
        val look = Runnable {
            seen.add(Process.getThreadPriority(Process.myTid()))
            seen.add(StrictMode.getThreadPolicy().toString())
        }
        TaskDispatcher(0, ThreadSettings(Process.THREAD_PRIORITY_BACKGROUND, policy), look).run()
        // A null policy leaves the current policy as it was, so the expected list holds the same
        // policy text after both runs while the priority follows each ThreadSettings. Policies are
        // compared by their toString().
        TaskDispatcher(0, ThreadSettings(Process.THREAD_PRIORITY_DEFAULT, null), look).run()
        val kept = policy.toString()
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, kept, Process.THREAD_PRIORITY_DEFAULT, kept), seen)
    }

    @Test
    fun kind1CompletesTheFutureWithValueOrException() {
        val done = CompletionImpl()
        TaskDispatcher(1, Callable { 42 }, Wrapper<CompletionImpl, Any?>(done)).run()
        assertEquals(42, done.get())

        val failed = CompletionImpl()
        TaskDispatcher(1, Callable { throw IOException("disk") }, Wrapper<CompletionImpl, Any?>(failed)).run()
        // CompletableFuture.get() wraps a failure in ExecutionException, so the IOException thrown
        // by the Callable is looked for as its cause.
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
    }

    @Test
    fun kind2RunsOneTaskPerPermitAndFreesItWhenTheTaskThrows() {
        // The executor runs each task inline, so every task runs on this thread and the log order
        // is fixed.
        val gate = Gate(1, Executor { it.run() })
        val log = ArrayList<String>()
        gate.execute {
            log.add("first starts")
            // The single permit is still held by the first task, so this call only queues the
            // second task. The second task starts when the first ends and Gate.finish() gets the
            // freed permit, which is why "first ends" comes before "second".
            gate.execute { log.add("second") }
            log.add("first ends")
        }
        assertEquals(listOf("first starts", "first ends", "second"), log)

        // With the inline executor, the error() inside the task escapes through execute(). One
        // available permit afterwards shows the permit went back despite the throw, so the next
        // task can still start.
        assertThrows(IllegalStateException::class.java) { gate.execute { error("boom") } }
        assertEquals(1, gate.semaphore.availablePermits())
        gate.execute { log.add("after the failure") }
        assertEquals("after the failure", log.last())
    }
}
