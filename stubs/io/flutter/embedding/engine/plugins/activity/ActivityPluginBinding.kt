// Stand-in for the Flutter engine's embedding API (the plugin's host; no registry serves it):
// the activity that the host hands to an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Only the activity; Flutter's binding also takes result listeners.
 */
class ActivityPluginBinding(val activity: Activity)
