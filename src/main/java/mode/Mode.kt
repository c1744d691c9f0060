package mode

/** Set by kind 18: 1 when enabled, 2 when not; 0 until then. */
object Mode {
    @Volatile
    var current = 0
}
