package sender

/** Implemented by the library's caller: receives a key and its values. */
interface Sender {
    fun send(key: String, values: List<Any?>)
}
