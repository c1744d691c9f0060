/*
 * Stand-in for Firebase's FirebaseFirestore, which no package registry serves. It keeps only what
 * this library calls: network on (a) and off (l), terminate (j) and the engine k with its store.
 * Nothing reaches a server; after j() the instance refuses work with IllegalStateException.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore {
    val k = Engine()

    @Volatile
    var isNetworkEnabled = true
        private set

    fun a(): Task<Void?> = network(true)

    fun l(): Task<Void?> = network(false)

    fun j(): Task<Void?> {
        k.terminated = true
        return Tasks.forResult(null)
    }

    private fun network(enabled: Boolean): Task<Void?> {
        k.prepare()
        isNetworkEnabled = enabled
        return Tasks.forResult(null)
    }

    class Engine {
        @Volatile
        internal var terminated = false

        /** The instance's local store, set by whoever creates the instance. */
        var store: Any? = null

        fun prepare() {
            check(!terminated) { "The client has already been terminated" }
        }
    }
}
