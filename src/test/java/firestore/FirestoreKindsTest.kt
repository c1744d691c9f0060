/*
 * Runs the Firestore kinds 16 to 22 against instances from FirestoreRegistry, each on a new thread
 * that is joined before its TaskCallback is read. The registry is a process-wide object, so it is
 * emptied before every test. Otherwise an instance that one test terminated would be handed to the
 * next test for an equal handle. Outcomes are read from the callback's task, the network flag, the
 * Store's entries and folder, and Mode.current.
 */
package firestore

import app.tasks.TaskDispatcher
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.nio.file.Files
import mode.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.Store

/** Tasks.await refuses the main thread, so every kind here runs on a worker thread. */
@RunWith(RobolectricTestRunner::class)
class FirestoreKindsTest {
    /**
     * Two handles with different names and folders are unequal as data classes, so the registry
     * keeps an instance for each.
     */
    private val root = Files.createTempDirectory("db").toFile()
    private val handle = FirestoreHandle("main", File(root, "main"))
    private val other = FirestoreHandle("other", File(root, "other"))

    @Before
    fun emptyRegistry() {
        FirestoreRegistry.clearAll()
    }

    private fun runOnWorker(kind: Int, first: Any?): TaskCallback {
        val callback = TaskCallback()
        // join() waits for the thread, so the callback is read only after the kind has run there.
        Thread(TaskDispatcher(kind, first, callback)).apply { start() }.join()
        return callback
    }

    /**
     * getFirestore creates and registers an instance when the handle has none, so this also sets
     * up the instance the kinds will find.
     */
    private fun storeOf(h: FirestoreHandle) =
        (FirestoreRegistry.getFirestore(h).k.store as Store).apply { entries["doc"] = "value" }

    @Test
    fun kinds21And16TurnTheNetworkOffAndOn() {
        val db = FirestoreRegistry.getFirestore(handle)
        // Kind 21 turns the network off and kind 16 turns it back on, on the same registered
        // instance.
        assertTrue(runOnWorker(21, handle).task.isSuccessful)
        assertFalse(db.isNetworkEnabled)
        assertTrue(runOnWorker(16, handle).task.isSuccessful)
        assertTrue(db.isNetworkEnabled)
    }

    @Test
    fun kind17FlushesThenDropsMemoryAndKind20DeletesTheFiles() {
        val store = storeOf(handle)
        // Kind 17 is expected to write each entry to its own file in the folder, then drop the
        // entries from memory.
        assertTrue(runOnWorker(17, handle).task.isSuccessful)
        assertEquals("value", File(handle.folder, "doc").readText())
        assertTrue(store.entries.isEmpty())

        store.entries["doc"] = "value"
        // Kind 20 is expected to delete the folder and clear the entries.
        assertTrue(runOnWorker(20, handle).task.isSuccessful)
        assertFalse(handle.folder.exists())
        assertTrue(store.entries.isEmpty())
    }

    @Test
    fun kinds17And20OnATerminatedInstanceFailTheCallback() {
        // j() marks the engine terminated, but the registry still returns this instance for the
        // handle, so prepare() makes both kinds fail.
        FirestoreRegistry.getFirestore(handle).j()
        assertTrue(runOnWorker(17, handle).task.exception is IllegalStateException)
        assertTrue(runOnWorker(20, handle).task.exception is IllegalStateException)
    }

    @Test
    fun kind18SetsTheMode() {
        // Enabled sets Mode.current to 1, and disabled sets it to 2.
        runOnWorker(18, true)
        assertEquals(1, Mode.current)
        assertTrue(runOnWorker(18, false).task.isSuccessful)
        assertEquals(2, Mode.current)
    }

    @Test
    fun kind19TerminatesAndUnregistersEveryInstance() {
        val old = FirestoreRegistry.getFirestore(handle)
        FirestoreRegistry.getFirestore(other)
        val done = TaskCompletionSource<Void?>()
        // Kind 19 is given the registry object itself.
        Thread(TaskDispatcher(19, FirestoreRegistry, done)).apply { start() }.join()
        assertTrue(done.task.isSuccessful)
        assertTrue(FirestoreRegistry.instances.isEmpty())
        assertThrows(IllegalStateException::class.java) { old.k.prepare() }

        // Kind 19 emptied the registry, so kind 17 is served by a newly created instance and
        // succeeds.
        assertTrue(runOnWorker(17, handle).task.isSuccessful)
        assertNotSame(old, FirestoreRegistry.getFirestore(handle))
    }

    @Test
    fun kind22TerminatesOnlyThatInstance() {
        val old = FirestoreRegistry.getFirestore(handle)
        val kept = FirestoreRegistry.getFirestore(other)
        // Only the instance for handle is terminated and removed, and the other instance still
        // passes prepare().
        assertTrue(runOnWorker(22, handle).task.isSuccessful)
        assertThrows(IllegalStateException::class.java) { old.k.prepare() }
        assertEquals(listOf(kept), FirestoreRegistry.instances.keys.toList())
        kept.k.prepare()
    }
}
