/*
 * Installs an APK that the app has already saved in its private files. Dart starts the install
 * over a method channel and learns the outcome over an event channel. An "updateApp" call opens a
 * PackageInstaller session, copies the file into it, commits it with a broadcast PendingIntent
 * aimed at InstallReceiver, and replies at once. The session callback, matched against the stored
 * session id, later ends the event stream or sends an error to it. onAttachedToEngine must run
 * before any method call, because the context and both channels are set there.
 */
package dish.posapp.v3.auto_update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException

/**
 * This is the request code for the commit broadcast; with FLAG_UPDATE_CURRENT, each commit reuses
 * and refreshes the same PendingIntent.
 */
private const val PI_INSTALL_CODE = 3439
private const val CHANNEL = "dish.posapp.v3/auto_update"
private const val EVENT_STREAM = "dish.posapp.v3/auto_update_events"

class AutoUpdatePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
    /**
     * Each updateApp call assigns this, and commitSession reads it right after, so a new call
     * replaces the previous handle.
     */
    private lateinit var session: PackageInstaller.Session
    /**
     * This holds the id of the latest session created here and stays -1 until the first one, so
     * the callbacks can ignore other sessions.
     */
    private var updateSessionId = -1
    private var context: Context? = null
    private var activity: Activity? = null

    /**
     * This is set only while Dart listens; when it is null, install outcomes are dropped, because
     * every send goes through ?.
     */
    private var eventSink: EventChannel.EventSink? = null

    private lateinit var channel: MethodChannel
    private lateinit var eventStream: EventChannel


    /**
     * The same instance is reused across activity attachments, so each registration is matched by
     * an unregister before registering again.
     */
    private var packageAddedReceiver: AddedReceiver = AddedReceiver()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
        eventStream = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_STREAM)


        channel.setMethodCallHandler(this)
        eventStream.setStreamHandler(this)

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addDataScheme("package")
        activity?.registerReceiver(packageAddedReceiver, intentFilter)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "updateApp") {
            // Both !! throw if the engine is detached or Dart omitted fileName, and the exception
            // leaves onMethodCall without calling result.
            val ctx = context!!
            val fileName = call.argument<String>("fileName")!!
            // The name is resolved in the app's private files directory, so a missing file throws
            // before any session exists.
            val fis = ctx.openFileInput(fileName)
            val packageInstaller = ctx.packageManager.packageInstaller
            // Unregistering first means repeated updateApp calls leave only one registration of
            // this callback.
            packageInstaller.unregisterSessionCallback(sessionCallback)
            packageInstaller.registerSessionCallback(sessionCallback)

            // The new id is stored before the session is opened, so callbacks fired from here on
            // can be matched against it.
            session =
                packageInstaller.openSession(
                    packageInstaller.createSession(
                        PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL
                        )
                    ).also { updateSessionId = it }
                )
            // Offset 0 and length -1 (size unknown); fsync flushes the APK bytes to disk before
            // the stream closes and the session is committed. A failed copy abandons the session
            // and ends the call in an error reply.
            try {
                session.openWrite("session", 0, -1).use { out ->
                    fis.use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: IOException) {
                session.abandon()
                throw e
            }
            // This is reached only after a complete write; on an IOException, neither the commit
            // nor the success reply happens.
            commitSession(ctx)
            // The install's outcome reaches Dart on the event stream.
            result.success(null)
        } else {
            // Any method other than updateApp is answered as not implemented.
            result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        this.eventSink = eventSink
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null
    }

    /**
     * The installer reports sessions of every app to this callback, so both handlers that send
     * events first check the session id.
     */
    private val sessionCallback = object : PackageInstaller.SessionCallback() {
        override fun onCreated(sessionId: Int) {
            //called when the install session is created
        }

        override fun onBadgingChanged(sessionId: Int) {
        }
        override fun onActiveChanged(sessionId: Int, active: Boolean) {
            // An update session going inactive is reported as an error, but the stream stays open,
            // so a later onFinished can still end it.
            if(sessionId == updateSessionId && !active) {
                eventSink?.error("INSTALL STOPPED", null, null)
            }
        }

        override fun onProgressChanged(sessionId: Int, progress: Float) {
            //called when install progress changes
        }

        // Success closes the Dart event stream; failure reports an error instead. Other apps'
        // sessions are not this update's.
        override fun onFinished(sessionId: Int, success: Boolean) {
            if(sessionId != updateSessionId) return
            if(success) {
                //called when install finishes
                eventSink?.endOfStream()
            } else {
                eventSink?.error("INSTALL FAILED", null, null)
            }
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity?.unregisterReceiver(packageAddedReceiver)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // This clears any registration left on the old activity before registering on the new one.
        activity?.unregisterReceiver(packageAddedReceiver)

        activity = binding.activity

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addDataScheme("package")
        activity?.registerReceiver(packageAddedReceiver, intentFilter)
    }

    override fun onDetachedFromActivity() {
        activity?.unregisterReceiver(packageAddedReceiver)
        activity = null
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, the channels have no handlers and context is null, so no further updateApp
        // call can be served.
        channel.setMethodCallHandler(null)
        eventStream.setStreamHandler(null)
        context = null
    }

    private fun commitSession(ctx: Context) {
        // The explicit intent sends the installer's status broadcast only to InstallReceiver in
        // this app.
        val intent = Intent(ctx, InstallReceiver::class.java)
        // Mutable so the installer can fill in the session status
        val pendingIntent = PendingIntent.getBroadcast(
            ctx,
            PI_INSTALL_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // Committing hands the written APK to the system installer, which carries on after close
        // releases this side's handle; sessionCallback and the broadcast then report the result.
        session.commit(pendingIntent.intentSender)
        session.close()
    }
}
