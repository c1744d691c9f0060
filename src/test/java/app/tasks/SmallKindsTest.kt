/*
 * Drives kinds 6 to 9, 11 and 13 to 15, and the fallback for an unknown kind, by running each
 * TaskDispatcher directly. Small Sink, Sender and Notifier.Channel objects append every call they
 * receive to got. Each test compares got, or the outcome of a TaskCompletionSource, with what the
 * kind should produce. Kind 13 alone goes through the main Looper, so its sends appear only after
 * the paused Robolectric looper is idled.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import cache.Cache
import channels.Sink
import cleanup.Cleaner
import com.google.android.gms.tasks.TaskCompletionSource
import executor.Executor
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.nio.file.Files
import notify.Notifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import records.Record
import sender.Sender
import worker.Worker
import writer.Writer

@RunWith(RobolectricTestRunner::class)
class SmallKindsTest {
    /**
     * JUnit creates a new instance for each test method, so got starts empty in every test.
     */
    private val got = ArrayList<Any?>()
    private val dir = Files.createTempDirectory("kinds").toFile()

    private val sink = object : Sink {
        override fun accept(value: Any?) {
            got.add(value)
        }

        // The three arguments are stored as one list, so a single element holds the whole call for
        // comparison.
        override fun send(tag: String, text: String, extra: Any?) {
            got.add(listOf(tag, text, extra))
        }
    }

    private val sender = object : Sender {
        override fun send(key: String, values: List<Any?>) {
            got.add(key to values)
        }
    }

    /**
     * The owner Executor's Handler is on the main looper, so a Refresh that kind 13 posts waits
     * until the test idles that looper.
     */
    private val record = Record(sender, "title", Executor(Handler(Looper.getMainLooper())))

    @Test
    fun kinds6And7PassValuesAndErrorTextsToTheSink() {
        TaskDispatcher(6, sink, null).run()
        TaskDispatcher(7, sink, IOException("disk full")).run()
        // Kind 6 passes its null through accept(). Kind 7 sends the tag "cut", the exception's
        // toString() text and a null extra.
        assertEquals(listOf(null, listOf("cut", "java.io.IOException: disk full", null)), got)
    }

    @Test
    fun kind8DeletesTheEntriesOrFailsAndKeepsThem() {
        val file = File(dir, "a").apply { writeText("x") }
        Cleaner.entries.add(file)
        val done = TaskCompletionSource<Void?>()
        // Cleaner.entries lives in the companion object and is shared by every Cleaner, so the
        // file added above is what flush() sees.
        TaskDispatcher(8, Cleaner(), done).run()
        assertTrue(done.task.isSuccessful)
        assertFalse(file.exists())
        assertTrue(Cleaner.entries.isEmpty())

        // File.delete() fails on a directory that still has a file in it, and the directory still
        // exists afterwards, so flush() throws IOException. The test expects the list to keep the
        // entry.
        val busy = File(dir, "busy").apply { mkdirs() }
        File(busy, "inside").writeText("x")
        Cleaner.entries.add(busy)
        val failed = TaskCompletionSource<Void?>()
        TaskDispatcher(8, Cleaner(), failed).run()
        assertTrue(failed.task.exception is IOException)
        assertEquals(listOf(busy), Cleaner.entries)
        // The list is static and outlives this test, so it is emptied here.
        Cleaner.entries.clear()
    }

    @Test
    fun kind9CommitsOnceAndReportsSuccessAgainButFailsOnABadPath() {
        val path = File(dir, "session").path
        val first = TaskCompletionSource<Void?>()
        TaskDispatcher(9, path, first).run()
        assertTrue(first.task.isSuccessful && File(path).exists())
        val again = TaskCompletionSource<Void?>()
        // Session.open returns the Session already cached for this path, and a second commit() on
        // it throws. The test still expects kind 9 to report success.
        TaskDispatcher(9, path, again).run()
        assertTrue(again.task.isSuccessful)

        val bad = TaskCompletionSource<Void?>()
        // No file can be created beneath a regular file, so writing the session fails with an
        // IOException.
        TaskDispatcher(9, File(path, "under-a-file").path, bad).run()
        assertTrue(bad.task.exception is IOException)
    }

    @Test
    fun kind11SendsThroughTheChannel() {
        val channel = object : Notifier.Channel {
            override fun send(text: String) {
                got.add(text)
            }
        }
        TaskDispatcher(11, Notifier(channel), "hello").run()
        assertEquals(listOf("hello"), got)
    }

    @Test
    fun kind13SendsAChangedValueOnceAfterTheLooperRuns() {
        val cache = Cache(Cache.Holder(record))
        val looper = shadowOf(Looper.getMainLooper())
        // Both values arrive before the looper runs. Refresh reads the marked value only when it
        // runs, then clears the mark, so at the first idle "v1" is sent once, with code 11.
        TaskDispatcher(13, cache, "v0").run()
        TaskDispatcher(13, cache, "v1").run()
        assertTrue(got.isEmpty())
        looper.idle()
        // Repeating "v1" is expected to send nothing. 1030 x's are cut to 1024. Then 1024 x's plus
        // "y" is cut to the same 1024 x's, so only one long value is sent.
        TaskDispatcher(13, cache, "v1").run()
        TaskDispatcher(13, cache, "x".repeat(1030)).run()
        TaskDispatcher(13, cache, "x".repeat(1024) + "y").run()
        looper.idle()
        assertEquals(listOf("title" to listOf(11, "v1"), "title" to listOf(11, "x".repeat(1024))), got)
    }

    @Test
    fun kind14CompletesOrFailsWithTheWorker() {
        val done = TaskCompletionSource<Void?>()
        TaskDispatcher(14, object : Worker {
            override fun execute() {
                got.add("worked")
            }
        }, done).run()
        assertTrue(done.task.isSuccessful && got == listOf("worked"))

        val failed = TaskCompletionSource<Void?>()
        TaskDispatcher(14, object : Worker {
            // The IOException thrown by execute() is expected to become the task's exception.
            override fun execute() = throw IOException("no")
        }, failed).run()
        assertTrue(failed.task.exception is IOException)
    }

    @Test
    fun kind15WritesOneValueALine() {
        val out = StringWriter()
        TaskDispatcher(15, Writer(out), arrayListOf<Any?>(1, "b", null)).run()
        // String templates print a null value as "null".
        assertEquals("1\nb\nnull\n", out.toString())
    }

    @Test
    fun otherKindsSendTheRecordsKeyAndValues() {
        // -1 is not a handled kind, so the record's key is sent with the given values.
        TaskDispatcher(-1, record, listOf(1, 2)).run()
        assertEquals(listOf("title" to listOf(1, 2)), got)
    }
}
