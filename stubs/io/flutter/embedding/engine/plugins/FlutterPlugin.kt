// Stand-in for the Flutter engine's embedding API (the plugin's host; no registry serves it):
// only the members that RepairphotoPlugin calls.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Carries only the messenger; Flutter's binding also offers the application context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
