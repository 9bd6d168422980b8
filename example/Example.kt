// The start. No Flutter engine runs here, so this does the host's part and no more: Robolectric starts
// the app from its manifest, this attaches RepairphotoPlugin to the engine stand-in and to an
// activity, sends the channel's calls as Dart would and prints what comes back. The photo named by
// -Dphoto is uploaded to the OSS stand-in server and downloaded back into target/.
package example

import android.app.Activity
import android.os.Looper
import com.garrenix.repairphoto_plugin.RepairphotoPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import oss.OssServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric so that Activity, Looper and the app's manifest exist without a device.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * One messenger carries every call: send() plays Dart through it, and printSent reads what the
     * plugin sent back from its sent list.
     */
    private val messenger = BinaryMessenger()

    /**
     * Prints "no reply" when call returns null, that is, when the plugin answered nothing before
     * returning.
     */
    private fun send(method: String, arguments: Map<String, Any?> = mapOf()) =
        println("$method -> ${messenger.call("repairphoto_plugin", method, arguments) ?: "no reply"}")

    /** Runs the main looper, where the plugin posts OSS results, until [method] has come, and prints it. */
    private fun printSent(method: String) {
        // There is no cap on tries: this waits as long as the plugin takes to send [method].
        while (messenger.sent.none { it.method == method }) {
            // Idling runs the tasks already queued on the main looper; the sleep gives the
            // transfer time to finish and post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("$method <- ${messenger.sent.first { it.method == method }.arguments}")
    }

    @Test
    fun run() {
        // Fails at once with that message when -Dphoto is not given.
        val photo = File(System.getProperty("photo") ?: error("name the photo to upload: -Dphoto=PATH"))
        val engine = FlutterPluginBinding(messenger)
        val plugin = RepairphotoPlugin()
        plugin.onAttachedToEngine(engine)
        // setup() takes the activity through create, start and resume before the plugin sees it.
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))

        send("initUM")
        send("sendUMEvent", mapOf("method" to "open", "sendData" to mapOf("page" to "home")))
        send("killUM")
        send("unknownMethod")
        OssServer("example-key-id", "example-token").use { server ->
            val credentials = mapOf(
                "bucketName" to "photos", "accessKeyID" to "example-key-id", "accessKeySecret" to "example-secret",
                "securityToken" to "example-token", "endpoint" to server.endpoint
            )
            // Upload stores under suffix/objectKey, so for cat.jpg the object is
            // /photos/jpg/cat.jpg, the key that the download below asks for.
            send("uploadOssFile", credentials + mapOf("objectKey" to photo.name, "filePath" to photo.path, "suffix" to photo.extension))
            printSent("uploadCallback")
            val copy = File("target", "downloaded-" + photo.name)
            send("downloadOssFile", credentials + mapOf("objectKey" to "${photo.extension}/${photo.name}", "filePath" to copy.path))
            printSent("downloadCallback")
            println("downloaded ${copy.length()} bytes, same as the photo: ${copy.readBytes().contentEquals(photo.readBytes())}")
        }
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
    }
}
