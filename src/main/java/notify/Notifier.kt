package notify

/** Kind 11 sends its text through [channel]. */
class Notifier(val channel: Channel) {
    /** Implemented by the library's caller. */
    interface Channel {
        fun send(text: String)
    }
}
