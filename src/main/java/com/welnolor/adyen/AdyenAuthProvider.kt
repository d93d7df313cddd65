package com.welnolor.adyen

import com.adyen.ipp.api.authentication.AuthenticationProvider
import com.adyen.ipp.api.authentication.AuthenticationResponse
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal class AdyenAuthProvider : AuthenticationProvider {

    /**
     * Channel used to get sdkData
     */
    val sdkDataChannel = Channel<String>(Channel.BUFFERED)

    /**
     * function is called by the SDK to get the authentication data.
     * @param setupToken - The setup token passed on to Flutter
     * @return Result - The authentication response built from the sdkData
     */
    override suspend fun authenticate(setupToken: String): Result<AuthenticationResponse> {
        // Fails at once instead of suspending on sdkData that nothing would send.
        if (AdyenAuthService.authChannel == null) {
            return Result.failure(Throwable("authChannel must be set"))
        }

        // get sdkData from flutter plugin 
        withContext(Dispatchers.Main) {
            // The method channel call is made on the main thread; only the wait for the reply
            // happens on the caller's context.
            getSdkData(setupToken)
        }

        // suspend function until get sdkData
        val sdkData = sdkDataChannel.receive()
        // Every failure path in getSdkData sends an empty string, so empty means the Flutter side
        // gave no usable data.
        if (sdkData.isEmpty()) {
            return Result.failure(Throwable("sdkData not provided"))
        }
        return Result.success(AuthenticationResponse.create(sdkData))
    }

    private fun getSdkData(setupToken: String) {
        // Each callback sends exactly one value, which releases the receive in authenticate;
        // trySend on the buffered channel never blocks the main thread.
        AdyenAuthService.authChannel?.invokeMethod("authenticate", mapOf("setupToken" to setupToken), object : MethodChannel.Result {
            override fun success(sdkData: Any?) {
                if (sdkData is String) {
                    sdkDataChannel.trySend(sdkData)
                } else {
                    sdkDataChannel.trySend("")
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                sdkDataChannel.trySend("")
            }

            override fun notImplemented() {
                sdkDataChannel.trySend("")
            }
        })
    }

}
