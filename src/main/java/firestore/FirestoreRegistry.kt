package firestore

import com.google.firebase.firestore.FirebaseFirestore
import store.Store

/** The registered Firestore instances, each with the handle it was made for. */
object FirestoreRegistry {
    val instances = HashMap<FirebaseFirestore, FirestoreHandle>()

    fun getFirestore(handle: FirestoreHandle): FirebaseFirestore = synchronized(instances) {
        instances.entries.firstOrNull { it.value == handle }?.key
            ?: FirebaseFirestore().also {
                it.k.store = Store(handle.folder)
                instances[it] = handle
            }
    }

    fun clearAll() {
        synchronized(instances) { instances.clear() }
    }
}
