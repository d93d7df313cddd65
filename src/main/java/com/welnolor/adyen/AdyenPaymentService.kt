/*
 * Connects Flutter method-channel calls to the Adyen in-person payments SDK so the app can take
 * tap-to-pay payments on Android. Each public method starts a coroutine on the main dispatcher,
 * initializes the SDK once through initializeIfNeeded, and answers the MethodChannel.Result it was
 * given. A payment's result is kept in paymentResult. handlePayment stores it, startPayment builds
 * a nexo JSON request and passes it to the SDK through the launcher registered in init, and the
 * callback decodes the response and completes the stored result. Every completion or failure path
 * clears paymentResult so the next payment can start.
 */
package com.welnolor.adyen

import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.adyen.ipp.api.InPersonPayments
import com.adyen.ipp.api.InPersonPaymentsTools
import com.adyen.ipp.api.initialization.InitializationState
import com.adyen.ipp.api.payment.PaymentCallback
import com.adyen.ipp.api.payment.PaymentInterface
import com.adyen.ipp.api.payment.PaymentInterfaceType
import com.adyen.ipp.api.payment.PaymentResult
import com.adyen.ipp.api.payment.TransactionRequest
import com.adyen.ipp.api.ui.MerchantUiParameters
import io.flutter.plugin.common.MethodChannel
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class AdyenPaymentService(private val activity: ComponentActivity) {
    /**
     * Formats request timestamps as UTC with milliseconds, for example 2024-01-02T03:04:05.678Z.
     */
    private val DATE_FORMAT =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The Z in the pattern is a literal, so this zone setting is what makes the printed
            // time actually UTC; without it, local time would carry a misleading Z.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Set only after the SDK reports success and warmUp returns. If initialization throws, it
     * stays false and the next call retries from the start.
     */
    private var initialized = false
    /**
     * Coroutines launched here run on the main thread, so paymentResult is read and written on
     * that thread in every launched block.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Assigned once in init. startPayment still handles a null value by reporting that tap-to-pay
     * is not initialized.
     */
    private val resultLauncher: ActivityResultLauncher<Intent>?
    private var paymentResult: MethodChannel.Result? = null


    /**
     * Registers the payment callback when the service is constructed, before any payment runs.
     */
    init {
        resultLauncher = InPersonPayments.registerForPaymentResult(
            activity,
            object : PaymentCallback {
                // Both branches clear paymentResult after answering it. If nothing is pending, the
                // safe calls drop the outcome silently.
                override fun onPaymentFinished(result: Result<PaymentResult>) {
                    val exception = result.exceptionOrNull()
                    if (exception == null) {
                        val paymentResultData = result.getOrThrow()

                        // A missing or undecodable payload is still sent through success as a JSON
                        // object with an error field, not as a channel error.
                        val jsonString =
                            if (paymentResultData.data.isNullOrEmpty()) {
                                "{\"error\": \"Empty response data from payment processor\"}"
                            } else {
                                // The SDK's data is Base64 text. The decoder throws
                                // IllegalArgumentException on malformed input, which the catch
                                // below turns into the error JSON.
                                try {
                                    val decodedBytes = Base64.getDecoder()
                                        .decode(paymentResultData.data)
                                    String(decodedBytes, Charsets.UTF_8)
                                } catch (e: IllegalArgumentException) {
                                    "{\"error\": \"Invalid response data format\"}"
                                }
                            }
                        paymentResult?.success(jsonString)
                        paymentResult = null
                    } else {
                        paymentResult?.error(
                            "TapToPayError",
                            "TapToPay payment failed",
                            exception
                        )
                        paymentResult = null
                    }
                }
            },
        )
    }

    /**
     * If the SDK returns a failed Result, getOrNull sends null to Flutter as a success. Only
     * exceptions, such as those from initialization, become channel errors.
     */
    fun getInstallationId(result: MethodChannel.Result) {
        uiScope.launch {
            try {
                initializeIfNeeded()
                val installationId = InPersonPayments.getInstallationId().getOrNull()
                result.success(installationId)
            } catch (error: Exception) {
                result.error(
                    "TapToPayError",
                    "TapToPay get installation id failed",
                    error
                )
            }
        }
    }

    /**
     * Initializes first so clearSession always runs against a ready SDK. It reports true once the
     * call returns without throwing.
     */
    fun clearSession(result: MethodChannel.Result) {
        uiScope.launch {
            try {
                initializeIfNeeded()
                InPersonPayments.clearSession()
                result.success(true)
            } catch (error: Exception) {
                result.error(
                    "TapToPayError",
                    "TapToPay clear session failed",
                    error
                )
            }
        }
    }

    /**
     * Allows one payment at a time. The pending result stays stored until the SDK callback or an
     * error path answers it.
     */
    fun handlePayment(
        serviceId: String,
        saleId: String,
        transactionId: String,
        requestedAmount: Double,
        tipAmount: Double,
        currency: String,
        result: MethodChannel.Result
    ) {
        if (paymentResult != null) {
            result.error(
                "TapToPayError",
                "TapToPay payment in progress",
                null
            )
            return
        }

        // Stored before the coroutine is launched, so a second call made before it runs is already
        // rejected by the check above.
        paymentResult = result
        uiScope.launch {
            try {
                initializeIfNeeded()
                val type = PaymentInterfaceType.createTapToPayType()
                val paymentInterfaceResult = InPersonPayments.getPaymentInterface(type)
                val exception = paymentInterfaceResult.exceptionOrNull()
                // Here the details argument is the stack trace as a string, whereas the other
                // error paths pass the exception object.
                if (exception != null) {
                    result.error(
                        "TapToPayError",
                        "Could not create TapToPay interface: ${exception.message}",
                        exception.stackTraceToString()
                    )
                    paymentResult = null
                    return@launch
                }
                val paymentInterface = paymentInterfaceResult.getOrThrow()
                // On success, the result is not answered here; it stays in paymentResult until
                // onPaymentFinished runs.
                startPayment(
                    paymentInterface,
                    serviceId,
                    saleId,
                    transactionId,
                    requestedAmount,
                    tipAmount,
                    currency,
                    result
                )
            } catch (error: Exception) {
                result.error(
                    "TapToPayError",
                    "TapToPay payment failed",
                    error
                )
                paymentResult = null
            }
        }
    }


    /**
     * Inside run, this is the non-null launcher. Both branches return from the function, so the
     * elvis block runs only when resultLauncher is null.
     */
    private suspend fun startPayment(
        paymentInterface: PaymentInterface<*>,
        serviceId: String,
        saleId: String,
        transactionId: String,
        requestedAmount: Double,
        tipAmount: Double,
        currency: String,
        result: MethodChannel.Result
    ) {
        resultLauncher?.run {
            try {
                // The installation id is used as the POIID of the nexo header. A failed lookup
                // throws into the catch below.
                val installationId = InPersonPayments.getInstallationId().getOrThrow()
                val nexo =
                    createNexoRequest(
                        serviceId,
                        saleId,
                        transactionId,
                        installationId,
                        currency,
                        requestedAmount,
                        tipAmount
                    )
                val request = TransactionRequest.create(nexo).getOrThrow()
                // Lets the SDK's payment screen close itself 500 ms after the transaction ends.
                val merchantUiParameters =
                    MerchantUiParameters.create(autoDismissDelay = 500.milliseconds)

                // Passing this launcher routes the outcome to the callback registered in init.
                InPersonPayments.performTransaction(
                    activity,
                    this,
                    paymentInterface,
                    request,
                    merchantUiParameters
                )
                return
            } catch (error: Exception) {
                result.error("TapToPayError", "TapToPay payment failed", error)
                paymentResult = null
                return
            }
        } ?: run {
            result.error("TapToPayError", "TapToPay not initialized", null)
            paymentResult = null
            return
        }
    }

    // Escapes backslashes and quotes so values stay inside their JSON string literals
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Builds the nexo SaleToPOIRequest as text. String fields go through jsonEscape, while amounts
     * are written as bare JSON numbers.
     */
    private fun createNexoRequest(
        serviceId: String,
        saleId: String,
        transactionId: String,
        poiId: String,
        currency: String,
        requestedAmount: Double,
        tipAmount: Double
    ): String {
        val timestamp = DATE_FORMAT.format(Date())

        // Locale.US forces a decimal point, so 12.5 becomes 12.50. A locale that uses a comma
        // would give 12,50, which breaks the JSON.
        val formattedAmount = String.format(Locale.US, "%.2f", requestedAmount)

        // A tip of zero or less yields null. Kotlin interpolates that as the literal null, so the
        // JSON reads "TipAmount": null. A tip of 2.5 reads 2.50.
        val formattedTipAmount =
            if (tipAmount > 0) {
                String.format(Locale.US, "%.2f", tipAmount)
            } else null

        // trimMargin removes each line's indentation up to and including the pipe, which leaves
        // plain JSON.
        return """
            |{
            |  "SaleToPOIRequest": {
            |    "MessageHeader": {
            |      "ProtocolVersion": "3.0",
            |      "MessageClass": "Service",
            |      "MessageCategory": "Payment",
            |      "MessageType": "Request",
            |      "ServiceID": "${jsonEscape(serviceId)}",
            |      "SaleID": "${jsonEscape(saleId)}",
            |      "POIID": "${jsonEscape(poiId)}"
            |    },
            |    "PaymentRequest": {
            |      "SaleData": {
            |        "SaleTransactionID": {
            |          "TransactionID": "${jsonEscape(transactionId)}",
            |          "TimeStamp": "$timestamp"
            |        }
            |      },
            |      "PaymentTransaction": {
            |        "AmountsReq": {
            |          "Currency": "${jsonEscape(currency)}",
            |          "RequestedAmount": $formattedAmount,
            |          "TipAmount": $formattedTipAmount
            |        }
            |      }
            |    }
            |  }
            |}
        """.trimMargin("|")
    }

    /**
     * Returns at once after the first success. Otherwise it starts the SDK, suspends until the
     * initialization flow emits SuccessfulInitialization, then warms up before setting the flag.
     */
    private suspend fun initializeIfNeeded() {
        try {
            if (initialized) return
            InPersonPaymentsTools.initializeManually(activity)

            // Wait until the SDK reports a successful initialization
            InPersonPayments.initialized().first {
                it == InitializationState.SuccessfulInitialization
            }
            InPersonPayments.warmUp()

            initialized = true

        } catch (error: Exception) {
            // Logs the error, then rethrows it so the caller's catch reports the failure to
            // Flutter.
            println("Error during initialization: ${error.message}")
            throw error
        }
    }
}
