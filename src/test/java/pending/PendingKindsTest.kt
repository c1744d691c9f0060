/*
 * Tests kinds 3 and 4 with slots that all share the key "key", so they compete for one entry in a
 * Pool's cache. The pool's executor runs tasks inline, so each submit() has finished its work
 * before it returns.
 */
package pending

import app.tasks.TaskDispatcher
import channels.Pool
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingKindsTest {
    private val log = ArrayList<String>()

    private fun slot(name: String, holder: Slot.Holder?) = Slot({ log.add(name) }, holder, "key")

    @Test
    fun kind3RunsTheActionThenCompletionWhichSeesTheSlot() {
        val finished = slot("action", null)
        lateinit var caller: Pending
        // lateinit lets the completion lambda refer to the Pending it belongs to.
        caller = Pending(null) { log.add("completion sees slot: ${caller.slot === finished}") }
        // The completion is expected to run after the action and to find the finished slot already
        // stored in the Pending.
        TaskDispatcher(3, caller, finished).run()
        assertEquals(listOf("action", "completion sees slot: true"), log)
    }

    @Test
    fun kind4ReusesCachedSlotsWhileTheirDependencyIsActive() {
        var active = true
        val holder = Slot.Holder(object : Dependency {
            override fun isActive() = active
        })
        val pool = Pool(Executor { it.run() })
        val first = Pending(slot("a", holder)) {}
        pool.submit(first)
        val second = Pending(slot("b", holder)) {}
        pool.submit(second)
        // The dependency is active, so the second Pending gets the first's cached slot. The log
        // holds only "a" entries, so slot "b"'s action never runs.
        assertSame(first.slot, second.slot)
        assertEquals(listOf("a", "a", "a"), log)

        // Once the dependency reports inactive, the new slot c replaces the cached one. Every
        // Pending submitted so far is then expected to point at c.
        active = false
        val c = slot("c", holder)
        val third = Pending(c) {}
        pool.submit(third)
        assertSame(c, third.slot)
        assertSame(c, first.slot)
        assertSame(c, second.slot)

        // A slot with no holder still replaces the cache entry for "key". By the end no Pending is
        // waiting and all four are active.
        val d = slot("d", null)
        pool.submit(Pending(d) {})
        assertSame(d, pool.cache["key"])
        assertTrue(pool.waiting.isEmpty())
        assertEquals(4, pool.active.size)
    }
}
