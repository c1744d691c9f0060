package pending

/** Work shared by the Pendings whose slots have the same key. */
class Slot(val action: Runnable, val holder: Holder?, private val key: Any?) {
    fun key(): Any? = key

    class Holder(val dependency: Dependency)
}
