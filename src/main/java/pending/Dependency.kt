package pending

/** Implemented by the library's caller: tells kind 4 whether a cached slot may be kept. */
interface Dependency {
    fun isActive(): Boolean
}
