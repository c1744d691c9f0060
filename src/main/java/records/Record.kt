package records

import executor.Executor
import java.util.concurrent.atomic.AtomicMarkableReference
import sender.Sender

/** A keyed value: kind 13 stores a new text in [lastValue], marked until Refresh sends it. */
class Record(
    val target: Sender,
    val key: String,
    val owner: Executor,
    val lastValue: AtomicMarkableReference<String?> = AtomicMarkableReference(null, false),
)
