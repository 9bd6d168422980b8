package com.garrenix.repairphoto_plugin

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.Reply
import java.io.File
import java.net.URL
import oss.OssServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OssTransferTest {
    /**
     * Its key id and token match the credentials below, so calls pass unless a test overrides one.
     */
    private val server = OssServer("key-id", "token")
    private val messenger = BinaryMessenger()
    private val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
    private val credentials = mapOf(
        "bucketName" to "photos", "accessKeyID" to "key-id", "accessKeySecret" to "secret",
        "securityToken" to "token", "endpoint" to server.endpoint
    )

    @Before
    fun attach() {
        val plugin = RepairphotoPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    @After
    fun stop() = server.close()

    /**
     * Later pairs win because map + replaces equal keys, so upload("accessKeyID" to "old-key-id")
     * changes only the key id.
     */
    private fun upload(vararg arguments: Pair<String, Any?>) = messenger.call(
        "repairphoto_plugin", "uploadOssFile",
        credentials + mapOf("objectKey" to "a.png", "filePath" to photo.path, "suffix" to "jpg") + arguments
    )

    private fun download(target: File, vararg arguments: Pair<String, Any?>) = messenger.call(
        "repairphoto_plugin", "downloadOssFile",
        credentials + mapOf("objectKey" to "jpg/a.png", "filePath" to target.path) + arguments
    )

    /** Runs the main looper, where the plugin posts OSS results, until [method] has been sent. */
    private fun awaitSent(method: String): Map<*, *> {
        // Up to 1000 rounds with a 20 ms sleep each, so at least 20 seconds pass before it fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            messenger.sent.firstOrNull { it.method == method }?.let {
                messenger.sent.remove(it)
                return it.arguments as Map<*, *>
            }
            Thread.sleep(20)
        }
        throw AssertionError("no $method")
    }

    @Test
    fun uploadRepliesAtOnceThenSendsASignedLinkToSuffixSlashObjectKey() {
        assertEquals(Reply(null), upload())
        val sent = awaitSent("uploadCallback")
        assertEquals(1, sent["success"])
        assertEquals("a.png", sent["objectKey"])
        val link = sent["path"] as String
        // Suffix jpg and objectKey a.png give /photos/jpg/a.png; reading the link shows the server
        // accepted the credentials in its query.
        assertTrue(link, link.startsWith(server.endpoint + "/photos/jpg/a.png?"))
        assertArrayEquals(photo.readBytes(), URL(link).readBytes())
    }

    @Test
    fun downloadReplacesALongerOldFileWhole() {
        server.objects["/photos/jpg/a.png"] = byteArrayOf(9, 8, 7)
        // A 100-byte old file that ends as exactly 3 bytes shows the download truncates rather
        // than writing over the start.
        val target = File.createTempFile("download", ".jpg").apply { writeBytes(ByteArray(100) { 1 }) }
        assertEquals(Reply(null), download(target))
        assertEquals(mapOf("success" to 1, "path" to target.path, "objectKey" to "jpg/a.png"), awaitSent("downloadCallback"))
        assertArrayEquals(byteArrayOf(9, 8, 7), target.readBytes())
    }

    @Test
    fun a403Gives666AndDropsTheClientSoTheNextCallUsesItsOwnCredentials() {
        // The server refuses the old key id with 403, which the callback reports as code 666 with
        // serviceCode 403.
        upload("accessKeyID" to "old-key-id")
        val refused = awaitSent("uploadCallback")
        assertEquals(listOf(0, 666, 403), listOf(refused["success"], refused["code"], refused["serviceCode"]))
        // Success here shows the client made with the old key id was not reused.
        upload()
        assertEquals(1, awaitSent("uploadCallback")["success"])

        // A new plugin on the same messenger replaces the channel's handler before the download
        // half.
        attach()
        val target = File(photo.path + ".out")
        download(target, "securityToken" to "old-token")
        assertEquals(listOf(0, 666, 403), awaitSent("downloadCallback").let { listOf(it["success"], it["code"], it["serviceCode"]) })
        download(target)
        assertEquals(1, awaitSent("downloadCallback")["success"])
    }

    @Test
    fun downloadIntoAMissingFolderGives888() {
        server.objects["/photos/jpg/a.png"] = byteArrayOf(1)
        // The parent folder does not exist, which the plugin reports as code 888.
        download(File("/no/such/folder/a.png"))
        assertEquals(888, awaitSent("downloadCallback")["code"])
    }

    @Test
    fun aCallLackingAnArgumentGetsNoReplyAndSendsNoRequest() {
        // The upload lacks suffix and the download lacks filePath; neither answers, and the empty
        // store shows no PUT reached the server.
        assertNull(messenger.call("repairphoto_plugin", "uploadOssFile", credentials + mapOf("objectKey" to "a.png", "filePath" to photo.path)))
        assertNull(messenger.call("repairphoto_plugin", "downloadOssFile", credentials + mapOf("objectKey" to "jpg/a.png")))
        assertTrue(server.objects.isEmpty())
    }
}
