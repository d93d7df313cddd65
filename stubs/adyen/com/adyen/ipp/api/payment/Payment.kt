// Stand-in for the Tap to Pay SDK's payment types: the SDK is not served by any registry.
package com.adyen.ipp.api.payment

import org.json.JSONObject

fun interface PaymentCallback {
    fun onPaymentFinished(result: Result<PaymentResult>)
}

class PaymentInterfaceType private constructor(val name: String) {
    companion object {
        fun createTapToPayType() = PaymentInterfaceType("TapToPay")
    }
}

class PaymentInterface<T>(val type: T)

/** data: Base64 of the SaleToPOIResponse JSON. */
class PaymentResult(val data: String?)

/** A nexo SaleToPOIRequest. */
class TransactionRequest private constructor(val nexo: JSONObject) {
    companion object {
        fun create(nexo: String): Result<TransactionRequest> = runCatching { TransactionRequest(JSONObject(nexo)) }
    }
}
