package worker

/** Implemented by the library's caller: the work that kind 14 runs. */
interface Worker {
    fun execute()
}
