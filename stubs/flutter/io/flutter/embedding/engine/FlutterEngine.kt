// Stand-in for the Flutter engine (io.flutter.embedding.engine): the engine is not served by any
// registry. Its DartExecutor is the messenger, and also serves the Dart end of each channel.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor)
}

class PluginRegistry(private val context: Context, private val messenger: BinaryMessenger) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var binding: ActivityPluginBinding? = null

    /**
     * Unlike Flutter's registry, add neither skips a plugin whose class is already added nor
     * attaches an ActivityAware plugin when an activity is already attached; such a plugin meets
     * the activity only through a later attachToActivity.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity).also { binding = it }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        binding = null
    }

    /** Every listener hears the result, as in Flutter; true when one of them claimed it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        binding?.resultListeners?.toList()?.fold(false) { claimed, listener ->
            listener.onActivityResult(requestCode, resultCode, data) || claimed
        } ?: false
}

class DartExecutor : BinaryMessenger {
    private val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
    private val dartHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /**
     * Calls reach the handler at once on the caller's thread, with arguments and answers passed as
     * objects. Flutter instead encodes them with the channel's codec and delivers them as
     * messages.
     */
    override fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.notImplemented() else handler.onMethodCall(call, callback ?: IGNORED)
    }

    /** Dart end: calls the platform's handler; a handler that throws is answered with an error. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    /** Dart end: answers the platform's invokeMethod calls on channel. */
    fun setDartMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Dart end: listens to an event channel. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    private companion object {
        val IGNORED = object : MethodChannel.Result {
            override fun success(result: Any?) {}

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

            override fun notImplemented() {}
        }
    }
}
