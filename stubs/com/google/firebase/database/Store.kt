// Stand-in for the Firebase client and its Realtime Database service: the database itself. The tree
// lives in memory; the system property firebase.database.file names a JSON file on this machine that
// it is read from at first use and written back to after each change.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import java.util.TreeMap

/** A node is a String, Long, Double, Boolean or a TreeMap of child nodes; no node is ever changed in place. */
internal class Store(private val file: File?) {

    private var root: Any? = file?.takeIf { it.exists() }?.let { fromJson(JSONObject(it.readText())) }
    private val registrations = ArrayList<Registration>()
    private var lastPushTime = 0L

    fun get(path: String): Any? =
        segments(path).fold(root) { node, segment -> (node as? Map<*, *>)?.get(segment) }

    /**
     * Keys here are "-" plus the push time in base 36, not the real client's 20-character keys
     * with random characters; both still sort in push order.
     */
    fun pushKey(): String {
        lastPushTime = maxOf(System.currentTimeMillis(), lastPushTime + 1)
        return "-" + lastPushTime.toString(36).padStart(10, '0')
    }

    /** Writes each path's value (null removes it), then tells each listener whose data changed. */
    fun write(updates: Map<String, Any?>) {
        // Paths apply one after another, so an update naming both a node and its descendant is
        // accepted, where the real client rejects it.
        for ((path, value) in updates) {
            root = put(root, segments(path), 0, toTree(value))
        }
        file?.writeText(JSONObject(root as? Map<*, *> ?: emptyMap<String, Any>()).toString(2))
        registrations.forEach { it.refresh() }
    }

    /**
     * No security rules are checked, so onCancelled is never called, unlike the real service,
     * which cancels a listener whose path its rules deny.
     */
    fun addValueListener(path: String, listener: ValueEventListener, once: Boolean) {
        val registration = ValueRegistration(path, listener)
        val now = registration.last
        post { listener.onDataChange(DataSnapshot(keyOf(path), now)) }
        if (!once) registrations.add(registration)
    }

    fun addChildListener(path: String, listener: ChildEventListener) {
        registrations.add(ChildRegistration(path, listener))
    }

    fun removeListener(listener: Any) {
        registrations.removeAll { it.listener === listener }
    }

    private fun put(node: Any?, segments: List<String>, index: Int, value: Any?): Any? {
        if (index == segments.size) return value
        val map = TreeMap<String, Any>(node as? Map<String, Any> ?: emptyMap())
        val child = put(map[segments[index]], segments, index + 1, value)
        if (child == null) map.remove(segments[index]) else map[segments[index]] = child
        return if (map.isEmpty()) null else map
    }

    private fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }

    private abstract class Registration {
        abstract val listener: Any

        abstract fun refresh()
    }

    private inner class ValueRegistration(val path: String, override val listener: ValueEventListener) : Registration() {
        var last = get(path)

        override fun refresh() {
            val now = get(path)
            if (now == last) return
            last = now
            post { listener.onDataChange(DataSnapshot(keyOf(path), now)) }
        }
    }

    private inner class ChildRegistration(val path: String, override val listener: ChildEventListener) : Registration() {
        var last: Map<String, Any> = emptyMap()

        init {
            refresh()
        }

        override fun refresh() {
            val now = get(path) as? Map<String, Any> ?: emptyMap()
            if (now == last) return
            val before = last
            last = now
            var previous: String? = null
            for ((key, value) in now) {
                val snapshot = DataSnapshot(key, value)
                val previousKey = previous
                when {
                    key !in before -> post { listener.onChildAdded(snapshot, previousKey) }
                    before[key] != value -> post { listener.onChildChanged(snapshot, previousKey) }
                }
                previous = key
            }
            for ((key, value) in before) {
                if (key !in now) post { listener.onChildRemoved(DataSnapshot(key, value)) }
            }
        }
    }

    companion object {
        fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        fun join(path: String, child: String) = (segments(path) + segments(child)).joinToString("/")

        fun keyOf(path: String) = segments(path).lastOrNull()

        /** Values become nodes: numbers as Long or Double, maps by key, other objects by their fields. */
        fun toTree(value: Any?): Any? = when (value) {
            null, is String, is Boolean -> value
            is Float, is Double -> (value as Number).toDouble()
            is Number -> value.toLong()
            is Map<*, *> -> TreeMap<String, Any>().apply {
                value.forEach { (key, child) -> toTree(child)?.let { put(key.toString(), it) } }
            }.takeIf { it.isNotEmpty() }
            else -> toTree(fields(value.javaClass).associate { it.name to it.get(value) })
        }

        /** Builds the class through its no-argument constructor and sets the fields that have a same-named child. */
        fun <T> toObject(node: Any, type: Class<T>): T {
            val value: Any = when (type) {
                String::class.java -> node.toString()
                java.lang.Long::class.java, java.lang.Long.TYPE -> (node as Number).toLong()
                java.lang.Integer::class.java, Integer.TYPE -> (node as Number).toInt()
                java.lang.Double::class.java, java.lang.Double.TYPE -> (node as Number).toDouble()
                java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> node as Boolean
                else -> (type.getDeclaredConstructor().newInstance() as Any).also { instance ->
                    for (field in fields(type)) {
                        (node as? Map<*, *>)?.get(field.name)?.let { field.set(instance, toObject(it, field.type)) }
                    }
                }
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        private fun fields(type: Class<*>) = type.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }

        private fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> toTree(value.keys().asSequence().associateWith { fromJson(value.get(it)) })
            is JSONArray -> toTree((0 until value.length()).associate { it.toString() to fromJson(value.get(it)) })
            JSONObject.NULL -> null
            else -> toTree(value)
        }
    }
}
