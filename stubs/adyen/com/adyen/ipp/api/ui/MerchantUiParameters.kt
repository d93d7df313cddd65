// Stand-in for the Tap to Pay SDK's merchant UI parameters: the SDK is not served by any registry.
package com.adyen.ipp.api.ui

import kotlin.time.Duration

class MerchantUiParameters private constructor(val autoDismissDelay: Duration) {
    companion object {
        fun create(autoDismissDelay: Duration) = MerchantUiParameters(autoDismissDelay)
    }
}
