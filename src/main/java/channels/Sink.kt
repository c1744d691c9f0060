package channels

/** Implemented by the library's caller: receives values (kind 6) and error texts (kind 7). */
interface Sink {
    fun accept(value: Any?)

    fun send(tag: String, text: String, extra: Any?)
}
