/*
 * Pairs a device with a family through six-digit codes kept as documents in the pairingCodes
 * collection. The device calls createPairingCode, shows the code and watches it with
 * observeBinding. The parent enters it into bindByCode, which writes the familyId into the code
 * document and merges it into the device's document. Both create and bind run as transactions, so
 * a code document is created once and bound to at most one family.
 */
package com.melrelio.core.repo

import com.melrelio.core.Fb
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object PairingRepo {

    // Pairing codes grant binding, so they come from a strong random source
    private val secureRandom = SecureRandom().asKotlinRandom()

    /** Device par pairing code document banao. Returns 6-digit code. */
    suspend fun createPairingCode(deviceId: String): String {
        Fb.ensureAuth()
        // Up to ten codes are drawn; if the transaction finds the code already taken it returns
        // "exists" and another is tried, so an existing pairing is never overwritten.
        repeat(10) {
            val code = List(6) { secureRandom.nextInt(0, 10) }.joinToString("")
            val ref = Fb.db.collection("pairingCodes").document(code)
            val result = Fb.db.runTransaction { tx ->
                if (tx.get(ref).exists()) "exists"
                else { tx.set(ref, mapOf("deviceId" to deviceId, "familyId" to "", "status" to "waiting", "createdAt" to System.currentTimeMillis())); "created" }
            }.await()
            if (result == "created") return code
        }
        error("Pairing code generate nahi ho paya")
    }

    /** Parent device ko code se family se bind karo (transaction → double-bind impossible). */
    suspend fun bindByCode(code: String, familyId: String): String {
        Fb.ensureAuth()
        // Non-digits are dropped first, so "123 456" and "123-456" both look up document 123456.
        val digits = code.filter { it.isDigit() }
        if (digits.length != 6) throw Exception("Poora 6-digit code daalo")
        val ref = Fb.db.collection("pairingCodes").document(digits)
        val outcome = Fb.db.runTransaction { tx ->
            val snap = tx.get(ref)
            // "missing" matches no prefix below and ends in the not-active error.
            if (!snap.exists()) return@runTransaction "missing"
            val existing = snap.getString("familyId").orEmpty()
            val devId = snap.getString("deviceId").orEmpty()
            when {
                // An empty familyId means unclaimed; the code and the device document change in
                // one transaction.
                existing.isEmpty() -> {
                    tx.update(ref, mapOf("familyId" to familyId, "status" to "bound", "boundAt" to System.currentTimeMillis()))
                    tx.set(Fb.db.collection("devices").document(devId),
                        mapOf("familyId" to familyId, "boundAt" to System.currentTimeMillis()), SetOptions.merge())
                    "bound:$devId"
                }
                // A repeat bind from the same family returns the device id without writing.
                existing == familyId -> "already:$devId"
                else -> "other:$devId"
            }
        }.await()
        return when {
            outcome.startsWith("bound:") -> outcome.removePrefix("bound:")
            outcome.startsWith("already:") -> outcome.removePrefix("already:")
            outcome.startsWith("other:") -> throw Exception("Ye device pehle se dusri family se juda hai")
            else -> throw Exception("Ye code kisi child device par active nahi hai")
        }
    }

    /** Device side: binding aate hi familyId mil jaye */
    fun observeBinding(code: String, onBound: (familyId: String) -> Unit, onError: (Exception) -> Unit): ListenerRegistration =
        Fb.db.collection("pairingCodes").document(code).addSnapshotListener { snap, err ->
            if (err != null) { onError(err); return@addSnapshotListener }
            // Snapshots also arrive while the code is still waiting, so only a non-empty familyId
            // calls onBound, possibly more than once.
            val fid = snap?.getString("familyId").orEmpty()
            if (fid.isNotEmpty()) onBound(fid)
        }

    /**
     * The merge leaves familyId and boundAt in the device document untouched.
     */
    suspend fun patchDeviceBasics(deviceId: String, model: String, androidVersion: String) {
        Fb.db.collection("devices").document(deviceId).set(
            mapOf("model" to model, "androidVersion" to androidVersion), SetOptions.merge()).await()
    }
}
