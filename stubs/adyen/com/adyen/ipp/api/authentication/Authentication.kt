// Stand-in for the Tap to Pay SDK's merchant authentication types: the SDK is not served by any
// registry.
package com.adyen.ipp.api.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder

interface AuthenticationProvider {
    suspend fun authenticate(setupToken: String): Result<AuthenticationResponse>
}

class AuthenticationResponse private constructor(val sdkData: String) {
    companion object {
        fun create(sdkData: String) = AuthenticationResponse(sdkData)
    }
}

/** The app declares its subclass in the manifest; the SDK finds it there when it needs a session. */
abstract class MerchantAuthenticationService : Service() {
    abstract val authenticationProvider: AuthenticationProvider

    override fun onBind(intent: Intent?): IBinder? = null
}
