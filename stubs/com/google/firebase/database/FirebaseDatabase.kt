// Stand-in for the Firebase client (com.google.firebase.database) and its Realtime Database service:
// only the members this app calls, over the in-memory tree in Store.
package com.google.firebase.database

import java.io.File

class FirebaseDatabase private constructor() {

    private val store = Store(System.getProperty("firebase.database.file")?.let { File(it) })

    fun getReference() = DatabaseReference(store, "")

    fun getReference(path: String) = DatabaseReference(store, Store.join("", path))

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance() = shared
    }
}
