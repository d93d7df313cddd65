package com.zalteto.dish_posapp_flutter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tap to Pay channel: AdyenPaymentService and the merchant authentication behind it. */
@RunWith(RobolectricTestRunner::class)
class TapToPayTest {
    private val dart = Dart()

    init {
        dart.answerAuthenticate { it.success("sdk-data") }
    }

    private fun call(method: String) = dart.call(TAP_TO_PAY_CHANNEL, method)

    /** A payment run to its end; answers the decoded SaleToPOIResponse's AmountsResp and TransactionID. */
    private fun paid(transactionId: String = "tx-1", requested: Double = 12.5, tip: Double = 1.0): JSONObject {
        val reply = dart.pay(transactionId, requested, tip)
        Dart.idle()
        assertEquals("success", reply.state)
        val response = JSONObject(reply.value as String).getJSONObject("SaleToPOIResponse").getJSONObject("PaymentResponse")
        return response.getJSONObject("PaymentResult").getJSONObject("AmountsResp")
            .put("TransactionID", response.getJSONObject("SaleData").getJSONObject("SaleTransactionID").getString("TransactionID"))
    }

    private fun failedPayment(): String? {
        val reply = dart.pay()
        Dart.idle()
        assertEquals("error TapToPayError", reply.state)
        return reply.errorMessage
    }

    @Test
    fun getInstallationIdAnswersTheSameIdEachTime() {
        val id = call("getInstallationId").value as String
        assertTrue(id.isNotEmpty())
        assertEquals(id, call("getInstallationId").value)
    }

    @Test
    fun clearSessionAnswersTrueAndTheNextPaymentAuthenticatesAgain() {
        assertEquals("success: true", call("clearSession").toString())
        paid()
        paid()
        // Two payments, one authenticate: the first payment's session is reused until
        // clearSession.
        assertEquals(1, dart.authenticateCalls)
        assertEquals("success: true", call("clearSession").toString())
        paid()
        assertEquals(2, dart.authenticateCalls)
    }

    @Test
    fun handlePaymentAnswersWithTheDecodedResult() {
        val amounts = paid("tx-42", 12.5, 1.5)
        assertEquals("tx-42", amounts.getString("TransactionID"))
        assertEquals("EUR", amounts.getString("Currency"))
        assertEquals(12.5, amounts.getDouble("AuthorizedAmount"), 0.0)
        assertEquals(1.5, amounts.getDouble("TipAmount"), 0.0)
    }

    @Test
    fun merchantAuthenticationAsksDartWithTheSetupToken() {
        call("clearSession")
        val setupTokens = mutableListOf<Any?>()
        // Replaces the handler set in init, so authenticateCalls no longer counts here.
        dart.executor.setDartMethodCallHandler(TAP_TO_PAY_CHANNEL) { call, result ->
            setupTokens.add(call.argument<String>("setupToken"))
            result.success("sdk-data")
        }
        paid()
        assertTrue((setupTokens.single() as String).isNotEmpty())
    }

    @Test
    fun theNexoRequestRoundsAmountsDropsAZeroTipAndEscapesIds() {
        val amounts = paid("tx \"7\" \\ end", 3.456, 0.0)
        assertEquals("tx \"7\" \\ end", amounts.getString("TransactionID"))
        assertEquals(3.46, amounts.getDouble("AuthorizedAmount"), 0.0)
        assertTrue(amounts.isNull("TipAmount"))
    }

    @Test
    fun aSecondPaymentWhilePendingIsRefusedAndTheFirstCompletes() {
        val first = dart.pay()
        val second = dart.pay()
        // The second reply is an error before any idle, while the first stays pending until
        // Dart.idle runs it.
        assertEquals("error TapToPayError: TapToPay payment in progress", second.toString())
        Dart.idle()
        assertEquals("success", first.state)
    }

    @Test
    fun anAuthenticateErrorOrEmptyAnswerFailsThePayment() {
        call("clearSession")
        // clearSession above forces authentication, so each swapped answer is asked for. Neither
        // failure keeps a session, so the last payment authenticates again.
        dart.answerAuthenticate { it.error("denied", null, null) }
        assertEquals("TapToPay payment failed", failedPayment())
        dart.answerAuthenticate { it.success("") }
        assertEquals("TapToPay payment failed", failedPayment())
        dart.answerAuthenticate { it.success("sdk-data") }
        paid()
    }

    @Test
    fun aDeviceWithoutNfcCannotCreateTheInterface() {
        val reply = Dart(nfc = false).pay()
        Dart.idle()
        assertTrue(reply.errorMessage!!.startsWith("Could not create TapToPay interface"))
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // refund is not routed, so MainActivity's else branch answers notImplemented.
        assertEquals("notImplemented", call("refund").state)
    }
}
