package events

import records.Record

/** Sends the record's marked value, with [code], through its Sender and clears the mark. */
class Refresh(val record: Record, val code: Int) : Runnable {
    override fun run() {
        val ref = record.lastValue
        val value = synchronized(ref) {
            if (!ref.isMarked) return
            ref.reference.also { ref.set(it, false) }
        }
        record.target.send(record.key, listOf(code, value))
    }
}
