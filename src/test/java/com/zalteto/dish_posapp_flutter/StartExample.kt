/*
 * Asserts nothing: the test fails only if something throws, and a failed call shows only in the
 * printed reply. A payment runs while the Dart end answers authenticate with Base64 sdkData.
 */
package com.zalteto.dish_posapp_flutter

import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** README's start: launches MainActivity and plays the Dart side, printing every reply. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val dart = Dart()
        println("nfc_status hasNfc -> ${dart.call("nfc_status", "hasNfc")}")
        println("nfc_status isNfcEnabled -> ${dart.call("nfc_status", "isNfcEnabled")}")
        println("passcode_check isDeviceSecure -> ${dart.call("passcode_check", "isDeviceSecure")}")
        println("$TAP_TO_PAY_CHANNEL getInstallationId -> ${dart.call(TAP_TO_PAY_CHANNEL, "getInstallationId")}")
        dart.answerAuthenticate { result ->
            val sdkData = Base64.getEncoder().encodeToString("merchant-session".toByteArray())
            println("$TAP_TO_PAY_CHANNEL authenticate <- answered with sdkData $sdkData")
            result.success(sdkData)
        }
        val payment = dart.pay(transactionId = "tx-1001", requested = 12.5, tip = 1.5)
        // pay leaves the reply pending until the main looper is idled, so printing before this
        // would show pending.
        Dart.idle()
        println("$TAP_TO_PAY_CHANNEL handlePayment -> $payment")
    }
}
