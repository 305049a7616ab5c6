/*
 * Stand-in for the Firebase Firestore client and its server, which no registry here serves. Documents
 * live in memory for the life of the process. Every request needs a signed-in user, and the server's
 * rules that the repos rely on are kept: an existing families/{id} document is never written again, and
 * members/{uid} is written only by that uid, naming a family that exists, or is written in the same
 * commit, with the same pin. A refused request fails with a FirebaseFirestoreException whose message
 * holds "PERMISSION_DENIED".
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

object SetOptions {
    fun merge(): SetOptions = this
}

internal typealias Listener = (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit

internal class Write(val path: String, val data: Map<String, Any>, val merge: Boolean)

class DocumentSnapshot internal constructor(private val data: Map<String, Any>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun get(): Task<DocumentSnapshot> = db.attempt { db.read(path) }

    fun set(data: Map<String, Any>, options: SetOptions): Task<Void?> =
        db.attempt { db.commit(listOf(Write(path, data, true))); null }

    fun addSnapshotListener(listener: Listener): ListenerRegistration = db.listen(path, listener)
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun get(ref: DocumentReference): DocumentSnapshot = db.read(ref.path)
    fun set(ref: DocumentReference, data: Map<String, Any>) { writes += Write(ref.path, data, false) }
    fun set(ref: DocumentReference, data: Map<String, Any>, options: SetOptions) { writes += Write(ref.path, data, true) }
    fun update(ref: DocumentReference, data: Map<String, Any>) { writes += Write(ref.path, data, true) }
}

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any>>()
    private val listeners = HashMap<String, MutableList<Listener>>()

    fun collection(path: String) = CollectionReference(this, path)

    /** Runs [fn] under the one lock; its writes land together after it returns, or none do. */
    fun <T> runTransaction(fn: (Transaction) -> T): Task<T> = attempt {
        val tx = Transaction(this)
        fn(tx).also { commit(tx.writes) }
    }

    internal fun <T> attempt(block: () -> T): Task<T> = synchronized(this) {
        try { Task(block()) } catch (e: Exception) { Task(null, e) }
    }

    private fun uid(): String =
        FirebaseAuth.getInstance().currentUser?.uid ?: throw denied("not signed in")

    private fun denied(why: String) = FirebaseFirestoreException("PERMISSION_DENIED: $why")

    internal fun read(path: String): DocumentSnapshot {
        uid()
        return DocumentSnapshot(docs[path])
    }

    internal fun commit(writes: List<Write>) {
        val uid = uid()
        val after = writes.map { w -> w.path to if (w.merge) docs[w.path].orEmpty() + w.data else w.data }
        for ((path, doc) in after) {
            if (path.startsWith("families/") && path in docs) throw denied("$path exists")
            if (path.startsWith("members/")) {
                val family = (docs + after)["families/${doc["familyId"]}"]
                if (path != "members/$uid" || family == null || family["pin"] != doc["pin"]) throw denied(path)
            }
        }
        for ((path, doc) in after) {
            docs[path] = doc
            listeners[path]?.toList()?.forEach { it(DocumentSnapshot(doc), null) }
        }
    }

    internal fun listen(path: String, listener: Listener): ListenerRegistration = synchronized(this) {
        try {
            listener(read(path), null)
        } catch (e: FirebaseFirestoreException) {
            listener(null, e)
            return ListenerRegistration {}
        }
        listeners.getOrPut(path) { ArrayList() } += listener
        ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}
