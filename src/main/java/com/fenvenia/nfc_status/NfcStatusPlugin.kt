/*
 * Reports NFC hardware presence and on/off state to Dart over the "nfc_status" method channel, and
 * opens the system NFC settings screen on request. The engine binding supplies the application
 * context and channel, while the activity callbacks track the current activity and register this
 * object for activity results. An "openNfcSettings" call is held in result until onActivityResult
 * sees the matching request code, so the Dart future completes only after the settings screen
 * returns.
 */
package com.fenvenia.nfc_status

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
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
 * Tags the settings launch so onActivityResult can tell its return apart from results meant for
 * other listeners on the same activity.
 */
private const val NFC_SETTINGS_REQUEST_CODE = 1919

class NfcStatusPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
    private var activity: Activity? = null
    /**
     * Pending reply for openNfcSettings; at most one is held at a time, and it is cleared once
     * answered.
     */
    var result: Result? = null
    private lateinit var channel: MethodChannel
    private var context: Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nfc_status")
    channel.setMethodCallHandler(this)
  }

    /**
     * Each call is answered once: at once for the two queries, later from onActivityResult for
     * openNfcSettings, or with notImplemented for unknown names.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "hasNfc") {
        result.success(hasNfc())
    } else if (call.method == "isNfcEnabled") {
        result.success(isNFCEnabled())
    } else if (call.method == "openNfcSettings") {
        // Without an activity no screen can open. An earlier call still pending is answered
        // now, as its screen returns to the same request code.
        if (activity == null) return result.error("NO_ACTIVITY", "No activity is attached", null)
        this.result?.success(null)
        this.result = result
        activity?.startActivityForResult(Intent(Settings.ACTION_NFC_SETTINGS), NFC_SETTINGS_REQUEST_CODE)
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
     * The listener is added again because a configuration change brings a new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * resultCode is ignored, so Dart gets null whether or not the user changed anything; returning
     * true claims the result, and other codes pass to the remaining listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == NFC_SETTINGS_REQUEST_CODE) {
            result?.success(null)
            result = null
            return true
        }
        return false
    }

    private fun hasNfc(): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * Null rather than false when there is no adapter or the lookup throws, so Dart can tell "no
     * NFC" apart from "NFC off".
     */
    private fun isNFCEnabled(): Boolean? {
        return try {
            if (hasNfc()) NfcAdapter.getDefaultAdapter(context).isEnabled else null
        } catch (e: Exception) {
            null
        }
    }
}
