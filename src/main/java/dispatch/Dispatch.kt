package dispatch

import sharing.SharedFilesHolder

/** Posted by kind 5: code 5 hands the queued batches to the listener, code 4 an empty list. */
class Dispatch(val code: Int) : Runnable {
    override fun run() {
        val listener = SharedFilesHolder.listener ?: return
        when (code) {
            4 -> listener(emptyList())
            5 -> {
                val pending = SharedFilesHolder.pending
                val batches = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
                batches.forEach(listener)
            }
        }
    }
}
