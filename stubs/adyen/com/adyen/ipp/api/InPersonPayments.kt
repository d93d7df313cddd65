// Stand-in for the Tap to Pay SDK's entry points: the SDK (a card-reading device and payment
// service) is not served by any registry. A payment needs a session, which it gets from the app's
// MerchantAuthenticationService; with one, the card read is approved and the result echoes the
// request's header, transaction and amounts.
package com.adyen.ipp.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.adyen.ipp.api.authentication.AuthenticationResponse
import com.adyen.ipp.api.authentication.MerchantAuthenticationService
import com.adyen.ipp.api.initialization.InitializationState
import com.adyen.ipp.api.payment.PaymentCallback
import com.adyen.ipp.api.payment.PaymentInterface
import com.adyen.ipp.api.payment.PaymentInterfaceType
import com.adyen.ipp.api.payment.PaymentResult
import com.adyen.ipp.api.payment.TransactionRequest
import com.adyen.ipp.api.ui.MerchantUiParameters
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object InPersonPaymentsTools {
    private const val PREFERENCES = "ipp_sdk"
    private const val INSTALLATION_ID = "installation_id"

    fun initializeManually(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val installationId = preferences.getString(INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(INSTALLATION_ID, it).apply() }
        InPersonPayments.start(context.applicationContext, installationId)
    }
}

object InPersonPayments {
    private const val EXTRA_DATA = "ipp.data"
    private const val EXTRA_ERROR = "ipp.error"

    private var context: Context? = null
    private var installationId: String? = null
    private var session: AuthenticationResponse? = null
    private val state = MutableStateFlow(InitializationState.NotInitialized)

    internal fun start(context: Context, installationId: String) {
        this.context = context
        this.installationId = installationId
        state.value = InitializationState.SuccessfulInitialization
    }

    fun initialized(): StateFlow<InitializationState> = state

    fun warmUp() {
        check(state.value == InitializationState.SuccessfulInitialization) { "SDK not initialized" }
    }

    fun getInstallationId(): Result<String> =
        installationId?.let { Result.success(it) } ?: Result.failure(IllegalStateException("SDK not initialized"))

    fun clearSession() {
        session = null
    }

    fun getPaymentInterface(type: PaymentInterfaceType): Result<PaymentInterface<*>> {
        val context = context ?: return Result.failure(IllegalStateException("SDK not initialized"))
        return if (NfcAdapter.getDefaultAdapter(context) != null) {
            Result.success(PaymentInterface(type))
        } else {
            Result.failure(IllegalStateException("${type.name} needs an NFC adapter"))
        }
    }

    fun registerForPaymentResult(activity: ComponentActivity, callback: PaymentCallback): ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(PaymentContract) { callback.onPaymentFinished(it) }

    /** Authenticates first when there is no session; the outcome reaches the launcher's callback. */
    suspend fun performTransaction(
        context: Context,
        paymentLauncher: ActivityResultLauncher<Intent>,
        paymentInterface: PaymentInterface<*>,
        transactionRequest: TransactionRequest,
        merchantUiParameters: MerchantUiParameters,
    ) {
        val outcome = Intent(context, context.javaClass)
        runCatching {
            session = session ?: authenticate(context).getOrThrow()
            approve(transactionRequest)
        }.onSuccess { outcome.putExtra(EXTRA_DATA, it) }.onFailure { outcome.putExtra(EXTRA_ERROR, it.message ?: it.toString()) }
        paymentLauncher.launch(outcome)
    }

    private suspend fun authenticate(context: Context): Result<AuthenticationResponse> {
        val services = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        val service = services.map { Class.forName(it.name) }
            .firstOrNull { MerchantAuthenticationService::class.java.isAssignableFrom(it) }
            ?: return Result.failure(IllegalStateException("No MerchantAuthenticationService in the manifest"))
        val provider = (service.getDeclaredConstructor().newInstance() as MerchantAuthenticationService)
            .authenticationProvider
        val setupToken = Base64.getEncoder().encodeToString("$installationId:${UUID.randomUUID()}".toByteArray())
        return provider.authenticate(setupToken)
    }

    /**
     * Unlike the SDK, which reads a card and has it processed, this builds the response from the
     * request alone. The header is copied with MessageType Response, the result is always Success,
     * the authorized amount is the requested one, and a missing TipAmount becomes JSON null.
     */
    private fun approve(request: TransactionRequest): String {
        val saleToPoi = request.nexo.getJSONObject("SaleToPOIRequest")
        val payment = saleToPoi.getJSONObject("PaymentRequest")
        val amounts = payment.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq")
        val header = JSONObject(saleToPoi.getJSONObject("MessageHeader").toString()).put("MessageType", "Response")
        val amountsResp = JSONObject()
            .put("Currency", amounts.getString("Currency"))
            .put("AuthorizedAmount", amounts.get("RequestedAmount"))
            .put("TipAmount", amounts.opt("TipAmount") ?: JSONObject.NULL)
        val response = JSONObject()
            .put("Response", JSONObject().put("Result", "Success"))
            .put("SaleData", payment.getJSONObject("SaleData"))
            .put("PaymentResult", JSONObject().put("AmountsResp", amountsResp))
        val json = JSONObject().put(
            "SaleToPOIResponse",
            JSONObject().put("MessageHeader", header).put("PaymentResponse", response),
        )
        return Base64.getEncoder().encodeToString(json.toString().toByteArray())
    }

    /** The stand-in reads no card on a screen of its own, so the outcome is known at launch. */
    private object PaymentContract : ActivityResultContract<Intent, Result<PaymentResult>>() {
        override fun createIntent(context: Context, input: Intent) = input

        override fun getSynchronousResult(context: Context, input: Intent) =
            SynchronousResult(parseResult(Activity.RESULT_OK, input))

        override fun parseResult(resultCode: Int, intent: Intent?): Result<PaymentResult> {
            val error = intent?.getStringExtra(EXTRA_ERROR)
            return if (error != null) Result.failure(Exception(error)) else Result.success(PaymentResult(intent?.getStringExtra(EXTRA_DATA)))
        }
    }
}
