/*
 * Tests the auto_update plugin from the Dart end. updateApp is called with a file from the app's
 * files folder, and the installer session's outcome arrives on the auto_update_events stream.
 * InstallReceiver is driven through the committed PendingIntent, and a package-added broadcast is
 * expected to start MainActivity. Each test gets a fresh activity and listens before anything
 * runs, so events holds every stream item in order.
 */
package com.zalteto.dish_posapp_flutter

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import dish.posapp.v3.auto_update.InstallReceiver
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** dish.posapp.v3/auto_update, its event stream, and the two receivers as Android calls them. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {
    private val dart = Dart()
    private val events = mutableListOf<String>()
    private val installer = dart.activity.packageManager.packageInstaller

    init {
        // This works because the plugin is added in configureFlutterEngine, so its stream handler
        // already exists; listen on a channel without a handler does nothing.
        dart.executor.listen("dish.posapp.v3/auto_update_events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add("event $event")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events.add(errorCode)
            }

            override fun endOfStream() {
                events.add("end")
            }
        })
    }

    /**
     * Calls updateApp with an apk in the files folder; the call is answered once the session is
     * committed. Answers the session's id.
     */
    private fun update(): Int {
        dart.activity.openFileOutput("update.apk", 0).use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals("success", dart.call("dish.posapp.v3/auto_update", "updateApp", mapOf("fileName" to "update.apk")).state)
        return installer.allSessions.single().sessionId
    }

    /** The installer's status, sent as the installer sends it: through the committed PendingIntent. */
    private fun sendStatus(status: Intent) {
        val intent = Intent(dart.activity, InstallReceiver::class.java)
        // FLAG_NO_CREATE returns the PendingIntent already made for the commit rather than a new
        // one, so 3439 and the intent must match it; otherwise getBroadcast gives null and send
        // throws. FLAG_MUTABLE lets send merge status's extras.
        PendingIntent.getBroadcast(dart.activity, 3439, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(dart.activity, 0, status)
        // The broadcast is delivered on the main looper, so the receiver has run only after this
        // idle.
        Dart.idle()
    }

    @Test
    fun updateAppInstallsTheFileAndEndsTheStreamOnSuccess() {
        // Robolectric's installer succeeds a session as soon as it is committed.
        update()
        Dart.idle()
        assertEquals(listOf("end"), events)
    }

    @Test
    fun aFailedOrStoppedSessionIsReportedOnTheStream() {
        val session = update()
        // Drops anything the commit reported, so only the two state changes below are checked.
        events.clear()
        shadowOf(installer).setSessionActiveState(session, false)
        shadowOf(installer).setSessionFails(session)
        Dart.idle()
        // Order follows the calls: the inactive state comes first as INSTALL STOPPED, then the
        // failure as INSTALL FAILED, both as error codes.
        assertEquals(listOf("INSTALL STOPPED", "INSTALL FAILED"), events)
    }

    @Test
    fun updateAppWithoutFileNameGetsAnErrorReply() {
        assertEquals("error error", dart.call("dish.posapp.v3/auto_update", "updateApp", mapOf<String, Any>()).state)
    }

    @Test
    fun installReceiverStartsTheConfirmationOnlyWhenTheUserMustAct() {
        update()
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_SUCCESS with a confirmation attached must start nothing; only
        // STATUS_PENDING_USER_ACTION starts it.
        sendStatus(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(Intent.EXTRA_INTENT, confirmation))
        assertNull(shadowOf(dart.activity.application).nextStartedActivity)
        sendStatus(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmation))
        val started = shadowOf(dart.activity.application).nextStartedActivity
        assertEquals(confirmation.action, started.action)
        // Only the NEW_TASK bit is compared, as other flags may be set; the receiver starts from a
        // non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun addedReceiverLaunchesTheAddedPackage() {
        dart.activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:co.dish.posapp.dish")))
        // The broadcast reaches its receiver only when the main looper runs, so this comes before
        // reading the started activity.
        Dart.idle()
        val started = shadowOf(dart.activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
