/*
 * Session.open hands out one Session per path from the shared Registry.cache; its commit() creates
 * or empties the file, and any later commit() on that Session throws IllegalStateException.
 */
package session

import java.io.File
import registry.Registry

/** A session on one file; commit() writes it once. */
class Session private constructor(val path: String) {
    private var committed = false

    @Synchronized
    fun commit() {
        check(!committed) { "session $path already committed" }
        File(path).writeText("")
        committed = true
    }

    companion object {
        fun open(path: String): Session =
            synchronized(Registry.cache) { Registry.cache.getOrPut(path) { Session(path) } }
    }
}
