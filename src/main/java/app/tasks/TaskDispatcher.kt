/*
 * Runs one of a fixed set of unrelated jobs, chosen by the integer kind given at construction,
 * with two untyped arguments that each branch casts to the types it expects. A wrong pairing of
 * kind and arguments fails with a ClassCastException when run() executes, not when the object is
 * built. Many branches finish by completing a TaskCompletionSource or TaskCallback, so the caller
 * that posted the runnable learns the outcome through that handle. The Firestore branches block on
 * Tasks.await, so they need a worker thread. Branches with no kind of their own fall through to
 * the else case.
 */
package app.tasks

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import cache.Cache
import cache.Settings
import channels.Pool
import channels.Sink
import cleanup.Cleaner
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import dispatch.Dispatch
import events.Refresh
import firestore.FirestoreHandle
import firestore.FirestoreRegistry
import firestore.TaskCallback
import futures.Wrapper
import gate.Gate
import handlers.HandlerCompat
import java.io.File
import java.io.InputStream
import java.util.LinkedHashSet
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicMarkableReference
import kotlin.math.max
import mode.Mode
import notify.Notifier
import pending.Pending
import pending.Slot
import records.Record
import sender.Truncator
import session.Session
import sharing.SharedFilesHolder
import startup.InitTask
import store.Store
import store.StoreAction
import util.TaskFailures
import worker.Worker
import writer.Writer

/**
 * Holds no state beyond the three constructor values, so a single instance can be run again and
 * repeats the same job on the same arguments.
 */
class TaskDispatcher(val kind: Int, val first: Any?, val second: Any?) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Áp độ ưu tiên và StrictMode policy cho thread rồi chạy task
                val settings = first as ThreadSettings
                // setThreadPriority acts on whichever thread calls run(), so the priority stays on
                // that thread after the task returns.
                android.os.Process.setThreadPriority(settings.priority)

                // With a null policy, the thread keeps whatever StrictMode policy it already had.
                if (settings.policy != null) StrictMode.setThreadPolicy(settings.policy)
                (second as Runnable).run()
            }

            1 -> {
                val task = first as Callable<*>
                val w = second as Wrapper<*, *>
                val resultHolder = w.future as CompletionImpl

                try {
                    // Only Exception subclasses reach setException, so an Error thrown by call()
                    // escapes run() and leaves the future incomplete.
                    resultHolder.setResult(task.call())
                } catch (e: Exception) {
                    resultHolder.setException(e)
                }
            }

            2 -> {
                val gate = first as Gate
                val task = second as Runnable
                try {
                    task.run()
                } finally {
                    // Luôn release và finish() kể cả khi task ném ngoại lệ
                    gate.semaphore.release()
                    gate.finish()
                }
            }

            3 -> {
                val caller = first as Pending
                val finished = second as Slot
                // The slot's action runs first and the slot is stored on caller before completion
                // runs, so completion already sees the finished slot.
                finished.action.run()
                caller.slot = finished
                caller.completion.run()
            }

            4 -> {
                val pendingTasks = first as Pool
                val cur = second as Pending

                synchronized(pendingTasks) {
                    // Chụp danh sách active hiện tại (trước khi thêm cur)
                    val activeSnapshot = java.util.HashSet(pendingTasks.active)

                    // Chuyển cur từ waiting sang active
                    pendingTasks.waiting.remove(cur)
                    pendingTasks.active.add(cur)

                    // Bỏ key của slot nếu dependency không còn hoạt động
                    val prev = cur.slot?.holder
                    // The cached key is dropped when the slot has no holder or its dependency
                    // reports inactive. A slot with a null key leaves the cache untouched.
                    if (prev == null || !prev.dependency.isActive()) {
                        if (cur.slot?.key() != null) pendingTasks.cache.remove(cur.slot?.key())
                    }

                    // Schedule cur
                    pendingTasks.schedule(cur)

                    // Schedule lại các task active cũ
                    for (oldRef in activeSnapshot) {
                        pendingTasks.schedule(oldRef)
                    }
                }
            }

            5 -> {
                val activity = first as Context
                val files = second as ArrayList<Triple<String, String, InputStream>>

                val root = File(activity.cacheDir, "shared_in").apply {
                    // The cutoff is 60 × 60 × 1000 = 3,600,000 ms before now. Entries under
                    // shared_in last modified more than an hour ago are deleted, together with
                    // their contents.
                    val cutoff = System.currentTimeMillis() - 60 * 60L * 1000L // Mốc thời gian: quá 1 tiếng

                    // Dọn rác: xoá các mục sửa đổi lần cuối trước mốc thời gian
                    this.listFiles()?.forEach { dir ->
                        if (dir.lastModified() < cutoff) dir.deleteRecursively()
                    }
                }
                // The new batch directory is named after the current time in milliseconds, so it
                // is created after the cleanup pass and escapes deletion.
                val batch =
                    File(root, System.currentTimeMillis().toString()).apply { mkdirs() } // Thư mục phiên mới chứa 1 lô file

                val result = ArrayList<Map<String, String>>()
                val usedNames = LinkedHashSet<String>() // Dedup chống trùng tên theo case-insensitive
                for (e in files) {
                    // File(e.first).name keeps only the final path segment, so any directory part
                    // of the incoming name is dropped.
                    val originalName = File(e.first).name
                    var finalName = originalName
                    var count = 1

                    // Logic đổi tên nếu trùng: file.txt -> file (1).txt
                    while (!usedNames.add(finalName.lowercase())) {
                        // The split is at the first dot, so archive.tar.gz becomes archive
                        // (1).tar.gz. A name that starts with a dot, or has none, gets the suffix
                        // at the end, as in .env (1).
                        val dotIndex = originalName.indexOf('.')
                        finalName = if (dotIndex > 0) {
                            originalName.substring(0, dotIndex) + " ($count)" + originalName.substring(dotIndex)
                        } else {
                            "$originalName ($count)"
                        }
                        count++
                    }

                    val out = File(batch, finalName)
                    // A name whose canonical parent is not the batch directory is skipped without
                    // being copied, and its incoming stream is closed. Its lowercase form stays in
                    // usedNames.
                    if (out.canonicalFile.parentFile != batch.canonicalFile) {
                        Log.w("SharedFiles", "bỏ qua tên file không hợp lệ: $finalName")
                        runCatching { e.third.close() }
                        continue
                    }

                    try {
                        // use closes the incoming stream and the output file whether or not the
                        // copy succeeds. The buffer is 64 KiB.
                        e.third.use { input ->
                            out.outputStream().use { output ->
                                input.copyTo(output, 64 * 1024)
                            }
                        }
                        result.add(mapOf("path" to out.absolutePath, "name" to finalName, "type" to e.second))
                    } catch (err: Throwable) {
                        Log.w("SharedFiles", "không chép được $finalName: $err")
                        // A failed copy removes the partial file and adds nothing to result.
                        out.delete()
                    }
                }
                // If no file was copied, the empty batch directory is deleted and Dispatch(4) is
                // posted. Otherwise the list is queued under the pending lock and Dispatch(5) is
                // posted.
                if (result.isEmpty()) {
                    batch.deleteRecursively()
                    SharedFilesHolder.handler.post(Dispatch(4))
                } else {
                    synchronized(SharedFilesHolder.pending) { SharedFilesHolder.pending.add(result) }
                    SharedFilesHolder.handler.post(Dispatch(5))
                }
            }

            6 -> {
                val sink = first as Sink
                // second is passed through unchanged, including when it is null.
                sink.accept(second)
            }

            7 -> {
                val error = second as Throwable
                val ui = first as Sink

                // Only the error's toString() text is sent, so the stack trace is not included.
                ui.send("cut", error.toString(), null)
            }

            8 -> {
                val resp = second as TaskCompletionSource<Void?>
                val cleaner = first as Cleaner
                try {
                    // If flush() throws, Cleaner.entries is not cleared and the source receives
                    // the exception.
                    cleaner.flush()
                    Cleaner.entries.clear()
                    resp.setResult(null)
                } catch (e: Exception) {
                    resp.setException(e)
                }
            }

            9 -> {
                val path = first as String
                val resp = second as TaskCompletionSource<Void?>
                try {
                    val session = Session.open(path)
                    try {
                        // An IllegalStateException from commit() still leads to success. Any other
                        // exception from open() or commit() fails the source.
                        session.commit()
                    } catch (e: IllegalStateException) {
                        // bỏ qua IllegalStateException, vẫn báo thành công
                    }
                    resp.setResult(null)
                } catch (e: Exception) {
                    resp.setException(e)
                }
            }

            10 -> {
                val sdkInt = Build.VERSION.SDK_INT
                // On SDK 28 and above the handler comes from HandlerCompat. On older versions a
                // plain Handler is used. Either way it posts to the main looper.
                val h: Handler = if (sdkInt >= Build.VERSION_CODES.P) HandlerCompat.createHandler(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())

                // Hoãn 5 giây cộng thêm độ trễ ngẫu nhiên dưới 1 giây
                val effectiveJitterMs = max(1000, 1)
                // The delay is 5000 plus a value from 0 to 999, so it ranges from 5000 to 5999 ms.
                val jitteredMs =
                    5000 + Random().nextInt(effectiveJitterMs)
                h.postDelayed(
                    InitTask(second as Context, 1),
                    jitteredMs.toLong()
                )
            }

            11 -> {
                (first as Notifier).channel.send(second as String)
            }

            12 -> {
                (first as Settings).setFlag(second as String, false)
            }

            13 -> {
                val cache = first as Cache
                val text = second as String
                val holder = cache.holder
                val record = holder.record

                // The text is passed through Truncator.truncate with 1024 before comparison, so
                // two inputs that match after truncation count as the same value.
                val processed = Truncator.truncate(1024, text)

                var unchanged = false
                val lastValue: AtomicMarkableReference<String?> = record.lastValue
                synchronized(lastValue) {
                    val prev = lastValue.reference
                    // A null result is unchanged only when the stored value is also null.
                    // Otherwise the strings are compared with equals.
                    unchanged = if (processed == null) prev == null
                    else processed == prev

                    // Giá trị không đổi thì không ghi, không báo listener
                    if (unchanged) return

                    // The new value is stored with its mark set to true while the lock is still
                    // held. The Refresh is posted after the lock is released.
                    lastValue.set(processed, true)
                }

                record.owner.queue.post(Refresh(record, 11))
            }

            14 -> {
                val work = first as Worker
                val resp = second as TaskCompletionSource<Void?>
                try {
                    // Any Exception from execute() fails the source instead of propagating out of
                    // run().
                    work.execute()
                    resp.setResult(null)
                } catch (e: Exception) {
                    resp.setException(e)
                }
            }

            15 -> {
                (first as Writer).write(second as ArrayList<Any?>)
            }

            16 -> {
                val handle = first as FirestoreHandle
                val tcs = second as TaskCallback
                try {
                    // Tasks.await blocks this thread until the task from a() finishes and throws
                    // if it fails, so failures reach TaskFailures.fail rather than tcs.complete.
                    val task = FirestoreRegistry.getFirestore(handle).a()
                    Tasks.await(task)
                    tcs.complete(null)
                } catch (e: Exception) {
                    TaskFailures.fail(tcs, e)
                }
            }

            17 -> {
                val dbRef = first as FirestoreHandle
                val tcs = second as TaskCallback
                try {
                    val targetDb =
                        FirestoreRegistry.getFirestore(dbRef)

                    val engine = targetDb.k
                    // prepare(), flush() and submit() run under the engine's lock. The returned
                    // task is awaited after the lock is released, so other users of the engine are
                    // not held while waiting.
                    val task = synchronized(engine) {
                        engine.prepare()
                        val nodeDisk = engine.store as Store

                        nodeDisk.flush()

                        // Đưa action vào queue của store, nhận lại Task để chờ
                        nodeDisk.queue.submit(
                            StoreAction(
                                nodeDisk,
                                2
                            )
                        )
                    }

                    // Apart from action code 2, this branch matches clearPersistence(), which
                    // submits code 1.
                    Tasks.await(task)
                    tcs.complete(null)

                } catch (e: Exception) {
                    TaskFailures.fail(tcs, e)
                }
            }

            18 -> {
                val enabled = first as Boolean
                val trigger: TaskCallback = second as TaskCallback

                try {
                    if (enabled) {
                        // true sets Mode.current to 1 and false sets it to 2. trigger completes
                        // only after the assignment.
                        Mode.current = 1
                    } else {
                        Mode.current = 2
                    }

                    trigger.complete(null)

                } catch (e: Exception) {
                    TaskFailures.fail(trigger, e)
                }
            }

            19 -> {
                terminateAll()
            }

            20 -> {
                clearPersistence()
            }

            21 -> {
                val handle = first as FirestoreHandle
                val resultListener = second as TaskCallback
                try {
                    val task = FirestoreRegistry.getFirestore(handle).l()
                    Tasks.await(task)
                    resultListener.complete(null)
                } catch (e: Exception) {
                    TaskFailures.fail(resultListener, e)
                }
            }

            22 -> {
                terminateInstance()
            }

            else -> {
                // Any kind not handled above, including negative values, reaches this branch and
                // is treated as a Record send.
                val record = first as Record
                record.target.send(
                    record.key,
                    second as List<Any?>
                )
            }
        }
    }

    /**
     * Gọi j() trên mọi Firestore đã đăng ký và gỡ từng cái khỏi registry.
     */
    private fun terminateAll() {
        // Unlike the other Firestore helpers, this one reports through a TaskCompletionSource
        // rather than a TaskCallback.
        val registry = first as FirestoreRegistry
        val trigger = second as TaskCompletionSource<Void?>
        try {
            // The outer lock is held across every await in the loop. The inner synchronized on the
            // same map re-enters the lock this thread already holds.
            synchronized(FirestoreRegistry.instances) {
                // Duyệt trên bản copy các key vì map bị sửa trong vòng lặp
                val firestores = ArrayList<FirebaseFirestore>(FirestoreRegistry.instances.keys)

                for (firestore in firestores) {
                    val terminateTask = firestore.j()
                    // A failure here stops the loop: earlier instances are already removed, later
                    // ones stay registered, clearAll() is skipped and trigger gets the exception.
                    Tasks.await(terminateTask)

                    synchronized(FirestoreRegistry.instances) {
                        val entry = FirestoreRegistry.instances[firestore]

                        if (entry != null) {
                            FirestoreRegistry.instances.remove(firestore)
                        }
                    }
                }
            }

            // clearAll() runs only after every instance has been awaited and removed from the map.
            registry.clearAll()

            trigger.setResult(null)

        } catch (e: Exception) {
            trigger.setException(e)
        }
    }

    private fun clearPersistence() {
        val dbRef = first as FirestoreHandle
        val tcs = second as TaskCallback
        try {
            val targetDb = FirestoreRegistry.getFirestore(dbRef)

            val engine = targetDb.k
            // The steps match kind 17, except that the StoreAction carries code 1.
            val task = synchronized(engine) {
                engine.prepare()
                val nodeDisk = engine.store as Store

                nodeDisk.flush()

                // Đưa action vào queue của store, nhận lại Task để chờ
                nodeDisk.queue.submit(StoreAction(nodeDisk, 1))
            }

            Tasks.await(task)
            tcs.complete(null)

        } catch (e: Exception) {
            TaskFailures.fail(tcs, e)
        }
    }

    /**
     * Gọi j() trên một Firestore rồi gỡ nó khỏi registry.
     */
    private fun terminateInstance() {
        val handle = first as FirestoreHandle
        val trigger: TaskCallback = second as TaskCallback
        try {
            val firestore = FirestoreRegistry.getFirestore(handle)
            val terminateTask = firestore.j()
            // The instance is removed from the registry only after the task from j() completes. If
            // the await throws, it stays registered and trigger is failed.
            Tasks.await(terminateTask)

            // The null check makes removal a no-op when another thread has already removed the
            // instance.
            synchronized(FirestoreRegistry.instances) {
                val entry = FirestoreRegistry.instances[firestore]
                if (entry != null) {
                    FirestoreRegistry.instances.remove(firestore)
                }
            }

            trigger.complete(null)

        } catch (e: Exception) {
            TaskFailures.fail(trigger, e)
        }
    }
}
