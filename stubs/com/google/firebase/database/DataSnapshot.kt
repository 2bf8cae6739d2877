// Stand-in for the Firebase client (com.google.firebase.database): a node's value at one moment.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    /** The child nodes in key order. */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    /** Null when the node is absent. */
    fun <T> getValue(valueType: Class<T>): T? = node?.let { Store.toObject(it, valueType) }
}
