// Stand-in for the Flutter engine's messenger (the plugin's host; no registry serves it). No Dart
// runs here: a caller plays the Dart side with call(), and reads what the plugin sent in [sent].
package io.flutter.plugin.common

import java.util.concurrent.CopyOnWriteArrayList

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls that the plugin sent to Dart with invokeMethod, in order. */
    val sent = CopyOnWriteArrayList<MethodCall>()

    /** A reply to Dart: the value given to success, or notImplemented. */
    data class Reply(val value: Any?, val notImplemented: Boolean = false)

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call to the handler set on [channel]; returns its reply, or null when none came. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>): Reply? {
        var reply: Reply? = null
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply(result)
            }

            override fun notImplemented() {
                reply = Reply(null, notImplemented = true)
            }
        })
        // A reply given after onMethodCall returns is lost here, where Flutter's messenger would
        // still deliver it.
        return reply
    }
}
