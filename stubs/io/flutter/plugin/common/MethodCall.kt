// Stand-in for the Flutter engine's embedding API (the plugin's host; no registry serves it):
// a call from Dart, its method name and its map of arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give false or null here; Flutter's MethodCall throws ClassCastException.
     */
    fun hasArgument(key: String): Boolean = (arguments as? Map<*, *>)?.containsKey(key) ?: false

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
