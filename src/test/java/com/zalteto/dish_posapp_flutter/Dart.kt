package com.zalteto.dish_posapp_flutter

import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Plays the Dart side of a MainActivity started as the app starts, through the engine's messenger,
 * on a device with or without an NFC adapter.
 */
class Dart(nfc: Boolean = true) {
    init {
        ShadowNfcAdapter.setNfcHardwareExists(nfc)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val executor = activity.flutterEngine!!.dartExecutor

    /** One reply to a call: pending until the platform answers. */
    class Reply : MethodChannel.Result {
        var state = "pending"
        var value: Any? = null
        var errorMessage: String? = null

        override fun success(result: Any?) {
            state = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            state = "error $errorCode"
            this.errorMessage = errorMessage
        }

        override fun notImplemented() {
            state = "notImplemented"
        }

        override fun toString() = "$state: ${value ?: errorMessage}"
    }

    /** Sends a call and leaves the main looper as it is. */
    fun send(channel: String, method: String, arguments: Any? = null) =
        Reply().also { executor.invokeMethod(channel, method, arguments, it) }

    fun call(channel: String, method: String, arguments: Any? = null) = send(channel, method, arguments).also { idle() }

    /** Answers the SDK's authenticate calls through answer; counts them. */
    var authenticateCalls = 0

    fun answerAuthenticate(answer: (MethodChannel.Result) -> Unit) =
        executor.setDartMethodCallHandler(TAP_TO_PAY_CHANNEL) { call, result ->
            if (call.method == "authenticate") authenticateCalls++
            answer(result)
        }

    fun pay(transactionId: String = "tx-1", requested: Double = 12.5, tip: Double = 1.0) =
        send(TAP_TO_PAY_CHANNEL, "handlePayment", mapOf(
            "serviceId" to "svc-1", "saleId" to "sale-1", "transactionId" to transactionId,
            "requestedAmount" to requested, "tipAmount" to tip, "currency" to "EUR"))

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
