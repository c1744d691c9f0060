package store

import java.util.concurrent.Callable

/** Code 1 deletes the store's persisted files and its entries; code 2 drops only the entries. */
class StoreAction(private val store: Store, private val code: Int) : Callable<Void?> {
    override fun call(): Void? {
        if (code == 1) store.folder.deleteRecursively()
        if (code == 1 || code == 2) store.entries.clear()
        return null
    }
}
