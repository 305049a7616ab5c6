/*
 * Runs FamilyRepo against Fb.db and the app's "melrelio" SharedPreferences, checking both the
 * stored documents and the saved prefs after each call. Documents written in one test stay in the
 * same Fb.db instance, so each test uses its own family IDs. createCustomerFamily is also used to
 * seed a family for login.
 */
package com.melrelio.core.repo

import android.content.Context
import com.melrelio.core.Family
import com.melrelio.core.Fb
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamilyRepoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("melrelio", Context.MODE_PRIVATE)

    /**
     * Splits only at the first '/', so paths must be exactly collection/document.
     */
    private suspend fun doc(path: String) = Fb.db.collection(path.substringBefore('/')).document(path.substringAfter('/')).get().await()

    /**
     * Returns the thrown message, or "" when the block succeeds, so startsWith and contains checks
     * fail on success.
     */
    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull()?.message ?: "" }

    @Test
    fun createFamilyWritesDocsAndPrefs() = runBlocking {
        val (auto, pin) = FamilyRepo.createFamily(ctx, " Sharma ", pin = " ab12")
        // Auto IDs are eight characters from an alphabet without I, O, 0 or 1.
        assertTrue(auto.matches(Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}")))
        assertEquals("AB12", pin)
        assertTrue(doc("families/$auto").exists())
        assertEquals(auto, doc("members/${Fb.uid()}").getString("familyId"))
        assertEquals(auto, prefs.getString("familyId", null))
        assertEquals("AB12", prefs.getString("pin", null))
        assertEquals("Sharma", prefs.getString("familyName", null))
        // The rtKey stored on the family document is copied into prefs.
        assertEquals(doc("families/$auto").getString("rtKey"), prefs.getString("rtKey", null))
        // A custom ID is trimmed and upper-cased: " fam-c1 " becomes FAM-C1.
        assertEquals("FAM-C1" to "1234", FamilyRepo.createFamily(ctx, "Verma", " fam-c1 ", "1234"))
        assertEquals("Verma", doc("families/FAM-C1").getString("name"))
    }

    @Test
    fun createFamilyRejectsBadInputAndTakenId() {
        assertTrue(failure { FamilyRepo.createFamily(ctx, "A", pin = "12") }.startsWith("PIN 4-6"))
        assertTrue(failure { FamilyRepo.createFamily(ctx, "A", "-AB", "1234") }.startsWith("Family ID 3-20"))
        runBlocking { FamilyRepo.createFamily(ctx, "A", "FAM-T1", "1234") }
        // The taken-ID check ignores case ("fam-t1" against FAM-T1), and the first family's name
        // survives the failed attempt.
        assertTrue(failure { FamilyRepo.createFamily(ctx, "B", "fam-t1", "9999") }.contains("pehle se"))
        assertEquals("A", runBlocking { doc("families/FAM-T1").getString("name") })
    }

    @Test
    fun createCustomerFamilyWritesOnlyTheFamilyDoc() = runBlocking {
        assertEquals("CUST-1" to "9999", FamilyRepo.createCustomerFamily("Cust", " cust-1", "9999"))
        assertEquals("Cust", doc("families/CUST-1").getString("name"))
        assertEquals(false, doc("families/CUST-1").getBoolean("licensed"))
        // No member document points at the customer family, and no familyId is saved to prefs.
        assertNotEquals("CUST-1", doc("members/${Fb.uid()}").getString("familyId"))
        assertFalse(prefs.contains("familyId"))
        assertTrue(failure { FamilyRepo.createCustomerFamily("Other", "CUST-1", "1111") }.contains("pehle se"))
    }

    @Test
    fun loginChecksIdAndPin() = runBlocking {
        FamilyRepo.createCustomerFamily("Gupta", "FAM-L1", "AB12")
        // Login trims and upper-cases both ID and PIN before checking them.
        assertEquals(Family("FAM-L1", "Gupta", false), FamilyRepo.login(ctx, " fam-l1 ", "ab12"))
        assertEquals("FAM-L1", prefs.getString("familyId", null))
        assertEquals("Gupta", prefs.getString("familyName", null))
        assertEquals(doc("families/FAM-L1").getString("rtKey"), prefs.getString("rtKey", null))
        assertEquals("Family ID ya PIN galat hai", failure { FamilyRepo.login(ctx, "FAM-L1", "0000") })
        // An unknown ID and a wrong PIN give the same message.
        assertEquals("Family ID ya PIN galat hai", failure { FamilyRepo.login(ctx, "FAM-NONE", "AB12") })
    }
}
