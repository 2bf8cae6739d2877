// Stand-in for the Firebase client (com.google.firebase.database): its listener and error types.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(p0: DataSnapshot)

    fun onCancelled(p0: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(p0: DataSnapshot, p1: String?)

    fun onChildChanged(p0: DataSnapshot, p1: String?)

    fun onChildRemoved(p0: DataSnapshot)

    fun onChildMoved(p0: DataSnapshot, p1: String?)

    fun onCancelled(p0: DatabaseError)
}

class DatabaseError internal constructor(val message: String)
