// Stand-in for the Flutter embedding's activity binding: the Flutter engine is not served by any
// registry.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    internal val resultListeners = mutableListOf<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) {
        resultListeners.add(listener)
    }
}
