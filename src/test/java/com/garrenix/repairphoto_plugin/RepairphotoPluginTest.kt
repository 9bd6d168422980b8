/*
 * Checks the replies the plugin gives on its channel before returning. initUM, killUM and a
 * complete sendUMEvent answer true, the ocpc calls answer null, and other methods answer
 * notImplemented. Once the plugin leaves the engine, nothing answers. Each test gets a new
 * messenger and plugin from the field initialisers, joined by attach().
 */
package com.garrenix.repairphoto_plugin

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepairphotoPluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = RepairphotoPlugin()
    /**
     * Kept in a field so onDetachedFromEngine gets the same binding the plugin was attached with.
     */
    private val engine = FlutterPluginBinding(messenger)

    @Before
    fun attach() {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    private fun call(method: String, arguments: Map<String, Any?> = mapOf()) =
        messenger.call("repairphoto_plugin", method, arguments)

    @Test
    fun callsNoLongerReachThePluginOnceDetachedFromTheEngine() {
        assertEquals(Reply(true), call("killUM"))
        plugin.onDetachedFromEngine(engine)
        // With no handler left on the channel, call returns null.
        assertNull(call("killUM"))
    }

    @Test
    fun initUmAndKillUmReplyTrue() {
        assertEquals(Reply(true), call("initUM"))
        assertEquals(Reply(true), call("killUM"))
    }

    @Test
    fun sendUmEventRepliesTrueOnlyWithMethodAndSendData() {
        assertEquals(Reply(true), call("sendUMEvent", mapOf("method" to "open", "sendData" to mapOf("k" to "v"))))
        // Missing either argument gives no reply at all rather than false.
        assertNull(call("sendUMEvent", mapOf("method" to "open")))
        assertNull(call("sendUMEvent", mapOf("sendData" to mapOf("k" to "v"))))
    }

    @Test
    fun ocpcMethodsReply() {
        // Reply(null) means success(null) was called, unlike a null return, which means no answer
        // came.
        assertEquals(Reply(null), call("ocpcCall", mapOf("open" to true)))
        assertEquals(Reply(null), call("ocpcLogin"))
        assertEquals(Reply(null), call("ocpcPurchase"))
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        assertEquals(Reply(null, notImplemented = true), call("noSuchMethod"))
    }
}
