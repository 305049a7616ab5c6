/*
 * Runs PairingRepo against Fb.db through the whole pairing sequence. A device creates a six-digit
 * code in the waiting state, a family binds it, the observer reports the family once, and device
 * details are merged in later. Each test uses its own device IDs, because documents persist across
 * tests in the same Fb.db.
 */
package com.melrelio.core.repo

import com.melrelio.core.Fb
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingRepoTest {
    private fun ref(collection: String, id: String) = Fb.db.collection(collection).document(id)

    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull()?.message ?: "" }

    @Test
    fun createPairingCodeWritesAWaitingCode() = runBlocking {
        val code = PairingRepo.createPairingCode("dev-c")
        // Codes are exactly six digits, and the code is also the document ID under pairingCodes.
        assertTrue(code.matches(Regex("\\d{6}")))
        val snap = ref("pairingCodes", code).get().await()
        assertEquals("dev-c", snap.getString("deviceId"))
        assertEquals("", snap.getString("familyId"))
        assertEquals("waiting", snap.getString("status"))
    }

    @Test
    fun bindByCodeBindsOnceAndObserverSeesIt() = runBlocking {
        val code = PairingRepo.createPairingCode("dev-b")
        val seen = ArrayList<String>()
        // The error callback rethrows, so a listener error fails the test instead of being lost.
        val watch = PairingRepo.observeBinding(code, { seen += it }, { throw it })
        // A space inside the code is accepted, and bindByCode returns the device the code was made
        // for.
        assertEquals("dev-b", PairingRepo.bindByCode("${code.take(3)} ${code.drop(3)}", "FAM-P1"))
        // The first snapshot, in the waiting state, adds nothing to seen; only the bound state
        // reports the family.
        assertEquals(listOf("FAM-P1"), seen)
        assertEquals("bound", ref("pairingCodes", code).get().await().getString("status"))
        assertEquals("FAM-P1", ref("devices", "dev-b").get().await().getString("familyId"))
        // Binding the same code to the same family again succeeds without a second observer call.
        assertEquals("dev-b", PairingRepo.bindByCode(code, "FAM-P1"))
        assertEquals(listOf("FAM-P1"), seen)
        watch.remove()
        ref("pairingCodes", code).set(mapOf("status" to "later"), SetOptions.merge()).await()
        assertEquals(listOf("FAM-P1"), seen)
        // Once bound to FAM-P1, the code cannot move to another family, even after the status
        // field was overwritten.
        assertEquals("Ye device pehle se dusri family se juda hai", failure { PairingRepo.bindByCode(code, "FAM-P2") })
    }

    @Test
    fun bindByCodeRejectsUnknownAndShortCodes() {
        assertEquals("Ye code kisi child device par active nahi hai", failure { PairingRepo.bindByCode("000-000", "FAM-P1") })
        assertEquals("Poora 6-digit code daalo", failure { PairingRepo.bindByCode("12345", "FAM-P1") })
    }

    @Test
    fun patchDeviceBasicsKeepsTheBinding() = runBlocking {
        PairingRepo.bindByCode(PairingRepo.createPairingCode("dev-p"), "FAM-P3")
        // The model and Android version are merged into the device document, so the familyId from
        // binding is kept.
        PairingRepo.patchDeviceBasics("dev-p", "Pixel 8", "15")
        val snap = ref("devices", "dev-p").get().await()
        assertEquals("Pixel 8", snap.getString("model"))
        assertEquals("15", snap.getString("androidVersion"))
        assertEquals("FAM-P3", snap.getString("familyId"))
    }
}
