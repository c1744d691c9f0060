package cleanup

import java.io.File
import java.io.IOException

/** Deletes the files listed in [entries]; kind 8 clears the list once they are gone. */
class Cleaner {
    fun flush() {
        for (file in entries) {
            if (!file.delete() && file.exists()) throw IOException("cannot delete $file")
        }
    }

    companion object {
        val entries = ArrayList<File>()
    }
}
