/*
 * Exercises kinds 5, 10 and 12 against Robolectric's application context. Results are read through
 * SharedFilesHolder's listener and the "settings" SharedPreferences file that Settings writes.
 * Work posted to the main Looper runs only when the paused looper is idled or advanced, so tests
 * move it forward before asserting. The listener is set in init, so each test instance installs
 * its own and collects batches into received.
 */
package sharing

import android.content.Context
import android.os.Looper
import app.tasks.TaskDispatcher
import cache.Settings
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedFilesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val received = ArrayList<List<Map<String, String>>>()
    /**
     * This is the folder under the cache directory that kind 5 copies into. The old-folder test
     * expects it to end up empty.
     */
    private val root = File(context.cacheDir, "shared_in")

    init {
        SharedFilesHolder.listener = { received.add(it) }
    }

    private fun text(s: String) = ByteArrayInputStream(s.toByteArray())

    /**
     * Every read throws, which makes the copy of any file using this stream fail.
     */
    private val broken = object : InputStream() {
        override fun read(): Int = throw IOException("unreadable")
    }

    private fun share(vararg files: Triple<String, String, InputStream>) {
        TaskDispatcher(5, context, arrayListOf(*files)).run()
        // Kind 5 hands its batch to Dispatch on the main looper, so nothing reaches the listener
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun kind5CopiesFilesRenamingClashesAndSkippingFailedCopies() {
        // "in/a.txt" loses its directory and becomes "a.txt". "A.txt" clashes with it when case is
        // ignored and becomes "A (1).txt". The unreadable b.txt is left out, and no file of that
        // name remains.
        share(Triple("in/a.txt", "text/plain", text("one")), Triple("A.txt", "text/plain", text("two")),
            Triple("b.txt", "text/plain", broken))
        val batch = received.single()
        assertEquals(listOf("a.txt", "A (1).txt"), batch.map { it["name"] })
        assertEquals(listOf("one", "two"), batch.map { File(it["path"]!!).readText() })
        assertEquals("text/plain", batch[0]["type"])
        assertFalse(File(File(batch[0]["path"]!!).parentFile, "b.txt").exists())
    }

    @Test
    fun kind5WithNothingCopiedGivesAnEmptyListAndRemovesOldFolders() {
        val old = File(root, "old").apply { mkdirs() }
        // The folder is made two hours old. The test expects kind 5 to remove it, so no entries
        // remain under root.
        old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L)
        share(Triple("c.txt", "text/plain", broken))
        // When no copy succeeds, the listener receives a single empty batch.
        assertEquals(listOf(emptyList<Map<String, String>>()), received)
        assertEquals(0, root.listFiles()!!.size)
    }

    @Test
    fun kind10RunsTheFirstStartupStepFiveToSixSecondsLater() {
        // Nothing is recorded at 4999 ms and the flag is set by 6000 ms. The first argument is
        // null here, and the context is passed second.
        TaskDispatcher(10, null, context).run()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(4999))
        assertFalse(prefs.contains("init_step_1"))
        looper.idleFor(Duration.ofMillis(1001))
        assertTrue(prefs.getBoolean("init_step_1", false))
    }

    @Test
    fun kind12ClearsTheFlag() {
        Settings(context).setFlag("shown", true)
        // A default of true in the read below means the assertion holds only if the flag is stored
        // as false.
        TaskDispatcher(12, Settings(context), "shown").run()
        assertFalse(prefs.getBoolean("shown", true))
    }
}
