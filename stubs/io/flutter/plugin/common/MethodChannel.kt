// Stand-in for the Flutter engine's embedding API (the plugin's host; no registry serves it):
// a named channel on a BinaryMessenger, with only the members that RepairphotoPlugin calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    /** Sends a call to the Dart side of this channel. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(MethodCall(method, arguments))
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error(), which Flutter's MethodChannel.Result has.
     */
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}
