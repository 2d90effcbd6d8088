/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no public
 * registry serves: one in-memory JSON-like tree per process. Objects are stored by their property
 * names (Jackson), lists as children "0", "1", ...; listeners get their events on the main thread,
 * after each write, as the real client does. Only the members the app calls.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.ParameterizedType

/**
 * Every change goes through write, which first reads each listened path and then edits the tree.
 * Only after that does it post events for the paths whose value differs. Unlike the real client,
 * nothing reaches a server, and no listener ever gets onCancelled or onChildMoved.
 */
class FirebaseDatabase private constructor() {
    internal val root = mutableMapOf<String, Any?>()
    internal val valueListeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    internal val childListeners = mutableListOf<Pair<List<String>, ChildEventListener>>()

    /**
     * Segments are not checked, whereas the real client throws DatabaseException for keys holding
     * '.', '#', '$', '[' or ']'.
     */
    fun getReference(path: String) = DatabaseReference(this, split(path))

    /** A copy of the value at path, so that later writes leave it as it was. */
    internal fun read(path: List<String>): Any? =
        copy(path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) })

    private fun copy(node: Any?): Any? =
        if (node is Map<*, *>) node.mapValuesTo(LinkedHashMap()) { copy(it.value) } else node

    internal fun write(path: List<String>, value: Any?) {
        val before = (valueListeners + childListeners).map { it.first }.distinct().associateWith { read(it) }
        if (path.isEmpty()) {
            root.clear()
            (value as? Map<*, *>)?.forEach { (k, v) -> root[k as String] = v }
        } else {
            var node = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as? MutableMap<String, Any?>
                    ?: mutableMapOf<String, Any?>().also { node[key] = it }
            }
            if (value == null) node.remove(path.last()) else node[path.last()] = value
            prune(root, path)
        }
        for ((at, listener) in valueListeners.toList()) {
            if (before[at] != read(at)) post { listener.onDataChange(DataSnapshot(at.lastOrNull(), read(at))) }
        }
        for ((at, listener) in childListeners.toList()) {
            val old = before[at] as? Map<*, *> ?: emptyMap<String, Any?>()
            val new = read(at) as? Map<*, *> ?: emptyMap<String, Any?>()
            for ((k, v) in old) if (k !in new) post { listener.onChildRemoved(DataSnapshot(k as String, v)) }
            for ((k, v) in new) when {
                k !in old -> post { listener.onChildAdded(DataSnapshot(k as String, v), null) }
                // previousChildName is always null here, while the real client passes the
                // preceding sibling's key.
                old[k] != v -> post { listener.onChildChanged(DataSnapshot(k as String, v), null) }
            }
        }
    }

    /** Empty parents disappear, as in the real database. */
    private fun prune(node: MutableMap<String, Any?>, path: List<String>) {
        if (path.size < 2) return
        @Suppress("UNCHECKED_CAST")
        val child = node[path.first()] as? MutableMap<String, Any?> ?: return
        prune(child, path.drop(1))
        if (child.isEmpty()) node.remove(path.first())
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        internal val mapper: ObjectMapper = ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        /**
         * Object -> tree value: maps, strings, longs, doubles and booleans; lists become indexed
         * maps, and empty ones are not stored, as in the real database.
         */
        internal fun toTree(value: Any?): Any? = when (val plain = if (value == null) null else mapper.convertValue(value, Any::class.java)) {
            is Map<*, *> -> plain.entries.associateTo(LinkedHashMap()) { it.key.toString() to toTree(it.value) }.filterValues { it != null }.ifEmpty { null }
            is List<*> -> plain.withIndex().associateTo(LinkedHashMap()) { it.index.toString() to toTree(it.value) }.filterValues { it != null }.ifEmpty { null }
            is Int -> plain.toLong()
            is Float -> plain.toDouble()
            else -> plain
        }

        /** Tree value -> plain value: maps keyed 0..n-1 read back as lists. */
        internal fun fromTree(value: Any?): Any? = when (value) {
            is Map<*, *> -> if (value.isNotEmpty() && value.keys.withIndex().all { it.value == it.index.toString() })
                // Only keys exactly "0" to "n-1", in that order, make a list. The real client also
                // accepts gaps when over half the indices are present.
                value.values.map { fromTree(it) } else value.mapValues { fromTree(it.value) }
            else -> value
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    fun child(path: String) = DatabaseReference(db, this.path + FirebaseDatabase.split(path))

    fun setValue(value: Any?): Task<Void> {
        db.write(path, FirebaseDatabase.toTree(value))
        // The task comes back already complete, while the real one completes once the server
        // accepts the write.
        return Tasks.forResult(null)
    }

    fun removeValue(listener: CompletionListener) {
        db.write(path, null)
        FirebaseDatabase.post { listener.onComplete(null, this) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.valueListeners += path to listener
        FirebaseDatabase.post { listener.onDataChange(DataSnapshot(path.lastOrNull(), db.read(path))) }
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val value = db.read(path)
        FirebaseDatabase.post { listener.onDataChange(DataSnapshot(path.lastOrNull(), value)) }
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.childListeners += path to listener
        val children = (db.read(path) as? Map<*, *>).orEmpty()
        FirebaseDatabase.post {
            for ((k, v) in children) listener.onChildAdded(DataSnapshot(k as String, v), null)
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.valueListeners.removeAll { it.second === listener }
    }

    fun removeEventListener(listener: ChildEventListener) {
        db.childListeners.removeAll { it.second === listener }
    }
}

class DataSnapshot internal constructor(val key: String?, private val tree: Any?) {
    val value: Any? get() = FirebaseDatabase.fromTree(tree)

    val children: Iterable<DataSnapshot>
        get() = (tree as? Map<*, *>).orEmpty().map { (k, v) -> DataSnapshot(k as String, v) }

    fun <T> getValue(valueType: Class<T>): T? =
        if (tree == null) null else FirebaseDatabase.mapper.convertValue(value, valueType)

    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? =
        if (tree == null) null else FirebaseDatabase.mapper.convertValue(value,
            FirebaseDatabase.mapper.typeFactory.constructType(typeIndicator.type))
}

abstract class GenericTypeIndicator<T> {
    internal val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(dataSnapshot: DataSnapshot)
    fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(databaseError: DatabaseError)
}
