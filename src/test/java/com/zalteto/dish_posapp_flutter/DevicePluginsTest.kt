/*
 * Tests the nfc_status and passcode_check plugins from the Dart end on a fresh MainActivity, with
 * Robolectric shadows for the NFC adapter and the keyguard. The query methods answer at once. The
 * settings methods start an activity for result and keep their reply pending until the result
 * comes back through the activity's onActivityResult and the engine's result listeners.
 */
package com.zalteto.dish_posapp_flutter

import android.app.Activity
import android.app.KeyguardManager
import android.nfc.NfcAdapter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** nfc_status and passcode_check, as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class DevicePluginsTest {
    @Test
    fun hasNfcAnswersFromTheAdapter() {
        assertEquals(true, Dart().call("nfc_status", "hasNfc").value)
        // Dart(nfc = false) removes both the adapter hardware and the FEATURE_NFC system feature.
        assertEquals(false, Dart(nfc = false).call("nfc_status", "hasNfc").value)
    }

    @Test
    fun isNfcEnabledFollowsTheAdapterAndIsNullWithoutOne() {
        val dart = Dart()
        shadowOf(NfcAdapter.getDefaultAdapter(dart.activity)).setEnabled(true)
        assertEquals("success: true", dart.call("nfc_status", "isNfcEnabled").toString())
        shadowOf(NfcAdapter.getDefaultAdapter(dart.activity)).setEnabled(false)
        assertEquals("success: false", dart.call("nfc_status", "isNfcEnabled").toString())
        // Without an adapter the answer is success with null, not false or an error.
        assertEquals("success: null", Dart(nfc = false).call("nfc_status", "isNfcEnabled").toString())
    }

    /** Opens a settings screen as the Dart side does; the call is answered with null when it returns. */
    private fun assertAnsweredWhenTheSettingsReturn(channel: String, method: String, action: String) {
        val dart = Dart()
        val reply = dart.call(channel, method)
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        assertEquals("pending", reply.state)
        // receiveResult goes through the activity's onActivityResult to every listener. With
        // RESULT_CANCELED, as when the user backs out, the reply is still success with null, so
        // the result code does not turn into an error.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success: null", reply.toString())
    }

    @Test
    fun openNfcSettingsIsAnsweredWhenTheSettingsReturn() =
        assertAnsweredWhenTheSettingsReturn("nfc_status", "openNfcSettings", Settings.ACTION_NFC_SETTINGS)

    @Test
    fun aResultWithAnotherRequestCodeIsNotClaimed() {
        val dart = Dart()
        val reply = dart.call("nfc_status", "openNfcSettings")
        // 4242 is not the request code the plugin used, so no listener claims it, the call returns
        // false and the reply stays pending.
        assertFalse(dart.activity.flutterEngine!!.plugins.onActivityResult(4242, Activity.RESULT_OK, null))
        assertEquals("pending", reply.state)
    }

    @Test
    fun isDeviceSecureFollowsTheKeyguard() {
        val dart = Dart()
        val keyguard = shadowOf(dart.activity.getSystemService(KeyguardManager::class.java))
        // The answer changes between the two calls, so the keyguard is read at call time, not once
        // at start.
        keyguard.setIsDeviceSecure(false)
        assertEquals("success: false", dart.call("passcode_check", "isDeviceSecure").toString())
        keyguard.setIsDeviceSecure(true)
        assertEquals("success: true", dart.call("passcode_check", "isDeviceSecure").toString())
    }

    @Test
    fun openDeviceSecuritySettingsIsAnsweredWhenTheSettingsReturn() =
        assertAnsweredWhenTheSettingsReturn("passcode_check", "openDeviceSecuritySettings", Settings.ACTION_SECURITY_SETTINGS)
}
