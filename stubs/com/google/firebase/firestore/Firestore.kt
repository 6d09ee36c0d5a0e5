// Stand-in for Firebase Firestore (not served by Maven Central): an in-memory, process-wide
// document store with the calls Repo makes. Writes apply at once and their Tasks are already
// complete; snapshot listeners are called on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.Timestamp

private val instance = FirebaseFirestore()

val Firebase.firestore: FirebaseFirestore
    get() = instance

class FirebaseFirestore internal constructor() {
    // Collection path to document id to fields. The lock on it also guards watches.
    private val store = HashMap<String, HashMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    internal fun read(collection: String, id: String): Map<String, Any?>? =
        synchronized(store) { store[collection]?.get(id) }

    internal fun documents(collection: String): List<DocumentSnapshot> = synchronized(store) {
        store[collection]?.map { (id, data) -> DocumentSnapshot(id, data) } ?: emptyList()
    }

    /** Applies all writes or none, then sends one snapshot to each query on a touched collection. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(store) {
            writes.firstOrNull { it.merge && read(it.ref.parent, it.ref.id) == null }?.let {
                val message = "NOT_FOUND: No document to update: ${it.ref.path}"
                return Tasks.forException(FirebaseFirestoreException(message))
            }
            for (w in writes) {
                val docs = store.getOrPut(w.ref.parent) { HashMap() }
                if (w.data == null) {
                    docs.remove(w.ref.id)
                } else {
                    val old = if (w.merge) docs[w.ref.id].orEmpty() else emptyMap<String, Any?>()
                    docs[w.ref.id] = old + w.data.mapValues { copy(it.value) }
                }
            }
            val touched = writes.map { it.ref.parent }.toSet()
            watches.filter { it.query.path in touched }.forEach { it.deliver(it.query.evaluate()) }
        }
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    /** Sends a first snapshot at once, then one after each write to the query's collection. */
    internal fun watch(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        synchronized(store) {
            Watch(query, listener).also { watches += it; it.deliver(query.evaluate()) }
        }

    private inner class Watch(
        val query: Query,
        val listener: EventListener<QuerySnapshot>,
    ) : ListenerRegistration {
        @Volatile
        private var active = true

        fun deliver(snapshot: QuerySnapshot) {
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(store) { watches.remove(this) }
        }
    }
}

// A set (data replaces the document), an update (merge, the document must exist) or a delete
// (no data).
internal class Write(
    val ref: DocumentReference,
    val data: Map<String, Any?>?,
    val merge: Boolean = false,
)

// Deep copy of a written value, so later changes by the caller do not reach the store. The
// server timestamp marker becomes the write time.
private fun copy(value: Any?): Any? = when (value) {
    is FieldValue -> Timestamp.now()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to copy(v) }
    is List<*> -> value.map { copy(it) }
    else -> value
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes += Write(documentRef, data)
        return this
    }

    fun commit(): Task<Void> = db.commit(writes.toList())
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

enum class Source { DEFAULT, SERVER, CACHE }
