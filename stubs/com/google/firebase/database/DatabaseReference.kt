// Stand-in for the Firebase client (com.google.firebase.database): a path in the database.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val store: Store, private val path: String) {

    val key: String?
        get() = Store.keyOf(path)

    fun child(pathString: String) = DatabaseReference(store, Store.join(path, pathString))

    /** A new child whose key sorts after those pushed before it. */
    fun push() = child(store.pushKey())

    /**
     * The returned task is already complete; the real client's task completes only after the
     * server has accepted the write.
     */
    fun setValue(value: Any?): Task<Void> {
        store.write(mapOf(path to value))
        return Tasks.forResult<Void>(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        store.write(update.mapKeys { Store.join(path, it.key) })
        return Tasks.forResult<Void>(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        store.addValueListener(path, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        store.addValueListener(path, listener, true)
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        store.addChildListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = store.removeListener(listener)

    fun removeEventListener(listener: ChildEventListener) = store.removeListener(listener)
}
