/*
 * Configures the Flutter engine for the app. It adds the NFC status, passcode check and
 * auto-update plugins and initializes AssetLoader. It then serves the Tap to Pay channel by
 * routing getInstallationId, clearSession and handlePayment to one AdyenPaymentService, which gets
 * each call's result to answer. Last, that same channel object is stored in
 * AdyenAuthService.authChannel.
 */
package com.zalteto.dish_posapp_flutter

import app.assets.AssetLoader
import com.fenvenia.nfc_status.NfcStatusPlugin
import com.fenvenia.passcode_check.PasscodeCheckPlugin
import com.welnolor.adyen.AdyenAuthService
import com.welnolor.adyen.AdyenPaymentService
import dish.posapp.v3.auto_update.AutoUpdatePlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The Tap to Pay channel: payments, and the SDK's `authenticate` call to the Dart side. */
const val TAP_TO_PAY_CHANNEL = "dish.posapp.v3/tap_to_pay"

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(NfcStatusPlugin())
        flutterEngine.plugins.add(PasscodeCheckPlugin())
        flutterEngine.plugins.add(AutoUpdatePlugin())
        AssetLoader.initialize(this)

        val paymentService = AdyenPaymentService(this)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TAP_TO_PAY_CHANNEL)
        // handlePayment needs all six arguments. A missing one makes its !! throw
        // NullPointerException inside the handler, so the payment service never sees the call.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInstallationId" -> paymentService.getInstallationId(result)
                "clearSession" -> paymentService.clearSession(result)
                "handlePayment" -> paymentService.handlePayment(
                    call.argument<String>("serviceId")!!,
                    call.argument<String>("saleId")!!,
                    call.argument<String>("transactionId")!!,
                    call.argument<Double>("requestedAmount")!!,
                    call.argument<Double>("tipAmount")!!,
                    call.argument<String>("currency")!!,
                    result
                )
                else -> result.notImplemented()
            }
        }
        // Stored only after the handler is set, so the channel handed over already answers calls
        // from Dart.
        AdyenAuthService.authChannel = channel
    }
}
