package com.melrelio.core.repo

import android.content.Context
import com.melrelio.core.Family
import com.melrelio.core.Fb
import com.melrelio.core.Prefs
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import java.util.regex.Pattern
import kotlin.random.asKotlinRandom

object FamilyRepo {
    // Code ke characters — I, O, 0 aur 1 ke bina
    private const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    // rtKey jaise secret bhi isi se bante hain, isliye secure random
    private val rng = SecureRandom().asKotlinRandom()

    /**
     * Family banao.
     *  - familyId khaali ho  -> auto-generate (8 chars, random)
     *  - familyId bhari ho   -> wahi ID (normalize karke) use hoti hai
     */
    suspend fun createFamily(
        ctx: Context, name: String, familyId: String = "", pin: String = ""
    ): Pair<String, String> {
        Fb.ensureAuth()
        val p = pin.trim().uppercase()
        // Checked after trim and uppercase, so " ab12" passes as "AB12"; only 4 to 6 letters or
        // digits.
        val pinOk = Pattern.compile("^[A-Z0-9]{4,6}$").matcher(p).matches()
        if (!pinOk) throw Exception("PIN 4-6 characters ka hona chahiye — sirf letters aur numbers")
        if (familyId.isBlank()) {
            // auto id — 8 baar tak retry
            repeat(8) {
                // 32 symbols over 8 places gives 32^8, about 1.1 trillion possible codes.
                val code = randomCode(8)
                try {
                    createFamilyDoc(ctx, code, p, name.trim())
                    return code to p
                } catch (_: Exception) {
                    // fail hua (jaise collision) — naya code
                }
            }
            throw IllegalStateException("Family ID banane me dikkat aayi, dobara try karo")
        } else {
            val id = normalizeFamilyId(familyId)
            // One leading letter or digit plus 2 to 19 letters, digits or dashes makes 3 to 20
            // chars, e.g. " fam-01 " becomes "FAM-01".
            val idOk = Pattern.compile("^[A-Z0-9][A-Z0-9-]{2,19}$").matcher(id).matches()
            if (!idOk) throw Exception("Family ID 3-20 characters ki ho — sirf letters, numbers aur dash")
            try {
                createFamilyDoc(ctx, id, p, name.trim())
            } catch (e: Exception) {
                // permission error = ID pehle se kisi ki hai
                val msg = e.message ?: ""
                // Only a message mentioning permission is reported as a taken ID; every other
                // failure is reported as a network problem.
                val taken = msg.contains("permission", ignoreCase = true)
                if (taken) throw Exception("Ye Family ID pehle se kisi ne le li hai — dusri ID try karo")
                throw Exception("Network problem — dobara try karo")
            }
            return id to p
        }
    }

    /**
     * Customer ke liye: di hui Family ID se family doc banata hai
     * (members doc aur Prefs yahan nahi likhe jaate).
     */
    suspend fun createCustomerFamily(name: String, familyId: String, pin: String): Pair<String, String> {
        Fb.ensureAuth()
        val p = pin.trim().uppercase()
        val pinOk = Pattern.compile("^[A-Z0-9]{4,6}$").matcher(p).matches()
        if (!pinOk) throw Exception("PIN 4-6 characters ka hona chahiye — sirf letters aur numbers")
        val id = normalizeFamilyId(familyId)
        val idOk = Pattern.compile("^[A-Z0-9][A-Z0-9-]{2,19}$").matcher(id).matches()
        if (!idOk) throw Exception("Family ID 3-20 characters ki ho — sirf letters, numbers aur dash")
        try {
            // 20 symbols from 32 give 100 random bits.
            val rtKey = randomCode(20)
            val doc = mapOf(
                "familyId" to id, "pin" to p, "name" to name.trim(),
                "licensed" to false, "rtKey" to rtKey, "createdAt" to System.currentTimeMillis(),
            )
            Fb.db.collection("families").document(id).set(doc, SetOptions.merge()).await()
            return id to p
        } catch (e: Exception) {
            val msg = e.message ?: ""
            val taken = msg.contains("permission", ignoreCase = true)
            if (taken) throw Exception("Ye Family ID pehle se kisi ne le li hai — dusri ID try karo")
            throw Exception("Network problem — dobara try karo")
        }
    }

    /** Customer: khud apna ID + PIN leke login. */
    suspend fun login(ctx: Context, familyId: String, pin: String): Family {
        Fb.ensureAuth()
        val id = normalizeFamilyId(familyId)
        val p = pin.trim().uppercase()
        // member doc likhna fail = ID ya PIN galat
        try {
            Fb.db.collection("members").document(Fb.uid())
                .set(mapOf("familyId" to id, "pin" to p), SetOptions.merge()).await()
        } catch (e: Exception) {
            throw Exception("Family ID ya PIN galat hai")
        }
        val snap = Fb.db.collection("families").document(id).get().await()
        // Missing fields fall back to empty strings.
        val rtKey = snap.getString("rtKey") ?: ""
        val name = snap.getString("name") ?: ""
        Prefs.saveFamily(ctx, id, p, name)
        Prefs.setRtKey(ctx, rtKey)
        // licensed is true only when the stored field is exactly true; a missing field gives
        // false.
        return Family(id, name = snap.getString("name") ?: "", licensed = snap.getBoolean("licensed") == true)
    }

    /**
     * The family doc and the member doc are written in one transaction, so both land or neither
     * does; Prefs are saved only after that.
     */
    private suspend fun createFamilyDoc(ctx: Context, familyId: String, pin: String, name: String) {
        val rtKey = randomCode(20)
        val doc = mapOf(
            "familyId" to familyId, "pin" to pin, "name" to name,
            "licensed" to false,
            "rtKey" to rtKey, "createdAt" to System.currentTimeMillis(),
        )
        // mera account (uid) -> yeh family
        val member = mapOf("familyId" to familyId, "pin" to pin)
        Fb.db.runTransaction { tx ->
            tx.set(Fb.db.collection("families").document(familyId), doc, SetOptions.merge())
            tx.set(Fb.db.collection("members").document(Fb.uid()), member, SetOptions.merge())
        }.await()
        Prefs.saveFamily(ctx, familyId, pin, name)
        Prefs.setRtKey(ctx, rtKey)
    }

    fun normalizeFamilyId(raw: String) = raw.trim().uppercase()

    fun randomCode(len: Int) = (1..len).map { CHARS[rng.nextInt(CHARS.length)] }.joinToString("")
}
