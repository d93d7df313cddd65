/*
 * Gives the payments SDK's merchant authentication service a provider that gets sdkData from
 * Flutter through the static authChannel.
 */
package com.welnolor.adyen

import com.adyen.ipp.api.authentication.AuthenticationProvider
import com.adyen.ipp.api.authentication.MerchantAuthenticationService
import io.flutter.plugin.common.MethodChannel

internal class AdyenAuthService : MerchantAuthenticationService() {
    companion object {
        var authChannel: MethodChannel? = null
    }

    /**
     * A getter, so each access builds a new provider with its own sdkData channel.
     */
    override val authenticationProvider: AuthenticationProvider
        get() = AdyenAuthProvider()
}
