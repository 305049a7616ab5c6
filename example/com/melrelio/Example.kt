/*
 * Runs the family, pairing and policy helpers once against the Robolectric application and prints
 * what each call returns. The second family supplies the ID and PIN used by both logins and by the
 * binding. The pairing code for device-1 is watched before it is bound, and the watch is removed
 * afterwards. One policy JSON string feeds both the Policy round trip and the device summary.
 */
package com.melrelio

import com.melrelio.common.DeviceSummary
import com.melrelio.common.Policy
import com.melrelio.common.formatDuration
import com.melrelio.core.repo.FamilyRepo
import com.melrelio.core.repo.PairingRepo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs every job once on the library's host (Robolectric) and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        println("createFamily(auto ID, PIN 1234) -> ${FamilyRepo.createFamily(ctx, "Sharma", pin = "1234")}")
        // The printed pair is what createFamily returns, not the raw arguments, so the padded
        // lower-case ID and PIN come back trimmed and upper-cased.
        val (familyId, pin) = FamilyRepo.createFamily(ctx, "Verma", " fam-01 ", "ab12")
        println("createFamily(\" fam-01 \", ab12) -> ${familyId to pin}")
        println("createCustomerFamily(CUST-7, 9999) -> ${FamilyRepo.createCustomerFamily("Customer", "cust-7", "9999")}")
        println("login($familyId, $pin) -> ${FamilyRepo.login(ctx, familyId, pin)}")
        // A wrong PIN makes login throw; runCatching keeps the run going and prints only the
        // message.
        val wrong = runCatching { FamilyRepo.login(ctx, familyId, "0000") }.exceptionOrNull()?.message
        println("login($familyId, 0000) -> $wrong")
        val code = PairingRepo.createPairingCode("device-1")
        println("createPairingCode(device-1) -> $code")
        val watch = PairingRepo.observeBinding(code, { println("observeBinding($code) -> bound to $it") }, { println(it) })
        // The code is passed with a space after its third digit, so this prints what binding
        // returns for the typed form.
        println("bindByCode(${code.take(3)} ${code.drop(3)}, $familyId) -> ${PairingRepo.bindByCode("${code.take(3)} ${code.drop(3)}", familyId)}")
        // After removal, later writes to the code no longer reach the print callbacks.
        watch.remove()
        PairingRepo.patchDeviceBasics("device-1", "Pixel 8", "15")
        println("patchDeviceBasics(device-1, Pixel 8, 15) -> done")
        val json = """{"totalMinutes":120,"lock":true,"apps":[{"pkg":"com.game","minutes":30}],
            "schedule":{"enabled":true,"weekdayMinutes":60,"weekendMinutes":180}}"""
        val policy = Policy.fromJson(json)
        println("Policy round trip -> ${Policy.fromJson(policy.toJson().toString()) == policy}: ${policy.toJson()}")
        println("today -> ${policy.todayTotalMinutes()} min, ${policy.todayKind()}, com.game limit ${policy.limitSeconds("com.game")} s")
        val device = JSONObject("""{"id":"device-1","name":"Riya","battery":80,"todaySeconds":5400,"policy":$json}""")
        println("DeviceSummary.parse -> ${DeviceSummary.parse(device)}")
        println("formatDuration(5400) -> ${formatDuration(5400)}")
    }
}
