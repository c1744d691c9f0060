package firestore

import java.io.File

/** Names one database and the folder its store persists to. */
data class FirestoreHandle(val name: String, val folder: File)
