// Stand-in for the Tap to Pay SDK's initialization state: the SDK is not served by any registry.
package com.adyen.ipp.api.initialization

enum class InitializationState {
    NotInitialized,
    SuccessfulInitialization,
}
