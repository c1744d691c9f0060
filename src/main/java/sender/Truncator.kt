package sender

object Truncator {
    /** [text] cut to [max] characters, or null when it is empty. */
    fun truncate(max: Int, text: String): String? = if (text.isEmpty()) null else text.take(max)
}
