// Stand-in for Firebase Firestore (not served by Maven Central): queries, references and
// snapshots over the in-memory store in Firestore.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val atLeast: List<Pair<String, Any>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        Query(db, path, atLeast + (field to value), orders, max)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, path, atLeast, orders + (field to direction), max)

    fun limit(limit: Long): Query = Query(db, path, atLeast, orders, limit)

    // Memory is the only source, so every Source gives the same answer.
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = Tasks.forResult(evaluate())

    fun addSnapshotListener(
        metadataChanges: MetadataChanges = MetadataChanges.EXCLUDE,
        listener: EventListener<QuerySnapshot>,
    ): ListenerRegistration = db.watch(this, listener)

    internal fun evaluate(): QuerySnapshot {
        // A range filter without orderBy sorts by its field, and documents lacking a filtered or
        // ordered field are left out, as in Firestore. Ties go by document id.
        val order = orders.ifEmpty { atLeast.take(1).map { it.first to Direction.ASCENDING } }
        val needed = atLeast.map { it.first } + order.map { it.first }
        val docs = db.documents(path).filter { d ->
            needed.all { d.data?.containsKey(it) == true } && atLeast.all { (field, value) ->
                val v = d.get(field)
                v != null && rank(v) == rank(value) && compareField(v, value) >= 0
            }
        }
        val byOrder = Comparator<DocumentSnapshot> { a, b ->
            for ((field, direction) in order) {
                val c = compareField(a.get(field), b.get(field))
                if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
            }
            val c = a.id.compareTo(b.id)
            if (order.lastOrNull()?.second == Direction.DESCENDING) -c else c
        }
        return QuerySnapshot(docs.sortedWith(byOrder).take(minOf(max, Int.MAX_VALUE.toLong()).toInt()))
    }
}

// Firestore's order between value types; values are compared only within one type.
private fun rank(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    else -> 5
}

private fun compareField(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, path, id)

    /** Stores the data under a new random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val parent: String,
    val id: String,
) {
    internal val path: String
        get() = "$parent/$id"

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(parent, id)))

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(this, data)))

    /** Merges the fields into the document, and fails when it does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(this, data, merge = true)))

    fun delete(): Task<Void> = db.commit(listOf(Write(this, null)))
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

// data is null for a missing document.
class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    // Writes apply at once, so none is ever pending.
    val metadata = SnapshotMetadata()

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as? String

    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()

    fun getBoolean(field: String) = get(field) as? Boolean
}

class SnapshotMetadata internal constructor() {
    fun hasPendingWrites() = false
}
