/*
 * Tells Dart over the "passcode_check" method channel whether the device has a secure lock screen,
 * and opens the system security settings on request. The engine binding provides the application
 * context and channel, and the activity callbacks track the current activity and register this
 * object for activity results. An "openDeviceSecuritySettings" call is kept in result until
 * onActivityResult sees the matching request code, so the Dart future completes only when the user
 * comes back from settings.
 */
package com.fenvenia.passcode_check

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

/**
 * Identifies the security settings launch when its result comes back, keeping it apart from other
 * listeners on the same activity.
 */
private const val DEVICE_SECURITY_SETTINGS_REQUEST_CODE = 8912

class PasscodeCheckPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
    private var activity: Activity? = null
    var result: Result? = null
    private lateinit var channel: MethodChannel
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "passcode_check")
        channel.setMethodCallHandler(this)
    }

    /**
     * Each call is answered once: at once for isDeviceSecure, later from onActivityResult for the
     * settings screen, or with notImplemented for any other name.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "isDeviceSecure") {
            result.success(isDeviceSecure(context))
        } else if (call.method == "openDeviceSecuritySettings") {
            // Without an activity no screen can open. An earlier call still pending is answered
            // now, as its screen returns to the same request code.
            if (activity == null) return result.error("NO_ACTIVITY", "No activity is attached", null)
            this.result?.success(null)
            // Held until the security settings screen returns; then the Dart call is
            // completed.
            this.result = result
            activity?.startActivityForResult(Intent(Settings.ACTION_SECURITY_SETTINGS), DEVICE_SECURITY_SETTINGS_REQUEST_CODE)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * A configuration change brings a new binding, so the listener is registered on it again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * resultCode is not read, so Dart gets null however the screen was closed; true marks the
     * result as handled here, and other codes go to the remaining listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == DEVICE_SECURITY_SETTINGS_REQUEST_CODE) {
            result?.success(null)
            result = null
            return true
        }
        return false
    }

    /**
     * Uses KeyguardManager.isDeviceSecure, which is true when a PIN, pattern or password is set; a
     * null context, a service of another type, or any exception yields false.
     */
    private fun isDeviceSecure(context: Context?): Boolean {
        try {
            val keyguardManager = context?.getSystemService(Context.KEYGUARD_SERVICE)
            if (keyguardManager is KeyguardManager) {
                return keyguardManager.isDeviceSecure
            }
        } catch (e: Exception) {
        }
        return false
    }
}
