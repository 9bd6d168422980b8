/*
 * Bridges a Flutter method channel named "repairphoto_plugin" to the Alibaba Cloud OSS Android
 * SDK, so Dart can upload and download files with temporary STS credentials. onMethodCall reads
 * the arguments and builds or reuses one shared OSSClient through initClientByMethodChannel. It
 * then starts an asynchronous request and replies to Dart at once with null. The real outcome
 * arrives later through invokeMethod as an "uploadCallback" or "downloadCallback" map carrying
 * success, a code and the objectKey. A finished upload becomes a presigned URL through
 * obtainConstrainedUrl, and a finished download is written to disk by saveFile; the Activity
 * stored by the ActivityAware hooks is needed to post those callbacks.
 */
package com.garrenix.repairphoto_plugin

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** RepairphotoPlugin */
class RepairphotoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Shared by every upload and download and built only while null, so credentials in later calls
     * are ignored until a 403 from the service sets it back to null and the next call rebuilds it.
     */
    var client: OSSClient? = null
    /**
     * Current Activity, set and cleared by the ActivityAware hooks; it is the Android context
     * given to OSSClient and the thread that channel callbacks are posted on.
     */
    private var context: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This one instance both receives calls from Dart and sends the later callbacks, so the
        // same channel name has to be used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "repairphoto_plugin")
        channel.setMethodCallHandler(this)
    }

    /**
     * Dispatches by method name. In each branch that reads arguments, a missing required argument
     * makes it return without calling result, so that Dart call never gets a reply; a present but
     * null string argument becomes an empty string.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {

        if (call.method == OssChannelMethods.UPLOAD_OSS_FILE) {
            var bucketName = ""
            var objectKey = ""
            var filePath: String? = ""
            var typeStr: String? = ""

            if (call.hasArgument("bucketName")) {
                bucketName = call.argument<String>("bucketName") ?: ""
            } else {
                return
            }

            if (call.hasArgument("objectKey")) {
                objectKey = call.argument<String>("objectKey") ?: ""
            } else {
                return
            }

            if (call.hasArgument("filePath")) {
                filePath = call.argument<String>("filePath") ?: ""
            } else {
                return
            }

            if (call.hasArgument("suffix")) {
                typeStr = call.argument<String>("suffix") ?: ""
                // The client is set up only once all four upload arguments are known to exist; the
                // credential arguments are read from this same call.
                initClientByMethodChannel(call)
            } else {
                return
            }

            // Example: suffix "jpg" and objectKey "a1" give the stored key "jpg/a1", while the
            // callbacks still report the bare "a1" so Dart can match them to its request.
            val fullObjectKey = typeStr + "/" + objectKey
            val put = PutObjectRequest(bucketName, fullObjectKey, filePath)

            // If no client exists, for example because a credential argument was missing on the
            // first call, no request starts and no uploadCallback is sent, yet Dart still gets the
            // null reply below.
            client?.asyncPutObject(put, object :
                OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(
                    request: PutObjectRequest?,
                    putObjectResult: PutObjectResult?
                ) {
                    // Success is not reported here directly; Dart receives the presigned URL from
                    // obtainConstrainedUrl instead, or code 999 if signing yields nothing.
                    if (putObjectResult != null) {
                        this@RepairphotoPlugin.obtainConstrainedUrl(
                            bucketName,
                            fullObjectKey,
                            objectKey
                        )
                    } else {
                        invokeMethod(
                            "uploadCallback", mapOf(
                                "success" to 0,
                                "code" to 888,
                                "errorMsg" to "上传失败",
                                "objectKey" to objectKey,
                            )
                        )
                    }
                }

                // Codes: 777 for a client-side error and 666 for a service error; if both
                // exceptions are present, two uploadCallback events are sent.
                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?,
                ) { // 请求异常。
                    clientException?.let {
                        invokeMethod(
                            "uploadCallback", mapOf(
                                "success" to 0,
                                "code" to 777,
                                "errorMsg" to it.message,
                                "errorDetail" to it.localizedMessage,
                                "objectKey" to objectKey
                            )
                        )
                    }
                    serviceException?.let {
                        // A 403 drops the cached client so the next call builds a new one from the
                        // credentials it carries; the error is still reported to Dart.
                        if (it.errorCode == "403" || it.statusCode == 403) {
                            client = null
                        }
                        invokeMethod(
                            "uploadCallback", mapOf(
                                "success" to 0,
                                "code" to 666,
                                "errorCode" to it.errorCode,
                                "serviceCode" to it.statusCode,
                                "errorMsg" to it.message,
                                "errorDetail" to it.localizedMessage,
                                "objectKey" to objectKey
                            )
                        )
                    }
                }
            })
            // Replies straight away, so Dart learns the outcome only by listening for
            // uploadCallback.
            result.success(null)

        } else if (call.method == OssChannelMethods.DOWNLOAD_OSS_FILE) {

            var bucketName = ""
            var objectKey = ""
            var filePath: String = ""

            if (call.hasArgument("bucketName")) {
                bucketName = call.argument<String>("bucketName") ?: ""
            } else {
                return
            }

            if (call.hasArgument("objectKey")) {
                objectKey = call.argument<String>("objectKey") ?: ""
            } else {
                return
            }

            if (call.hasArgument("filePath")) {
                filePath = call.argument<String>("filePath") ?: ""
            } else {
                return
            }

            // Unlike upload, the client is prepared only after the three download arguments are
            // checked; with no client, the client?.let below skips the request and nothing is
            // reported.
            initClientByMethodChannel(call)

            val get = GetObjectRequest(bucketName, objectKey)

            client?.let {
                it.asyncGetObject(get, object :
                    OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
                    override fun onSuccess(
                        request: GetObjectRequest?,
                        getObjectResult: GetObjectResult?
                    ) {
                        if (getObjectResult != null) {
                            // saveFile sends its own code 888 event on failure, so only the true
                            // case needs an event here; path echoes the filePath Dart supplied.
                            saveFile(getObjectResult.getObjectContent(), filePath, objectKey).apply {
                                if (this) {
                                    invokeMethod(
                                        OssChannelMethods.DOWNLOAD_OSS_FILE_RESULT, mapOf(
                                            "success" to 1,
                                            "path" to filePath,
                                            "objectKey" to objectKey
                                        )
                                    )
                                }
                            }
                        } else {
                            invokeMethod(
                                OssChannelMethods.DOWNLOAD_OSS_FILE_RESULT, mapOf(
                                    "success" to 0,
                                    "code" to 888,
                                    "errorMsg" to "上传失败",
                                    "objectKey" to objectKey,
                                )
                            )
                        }
                    }

                    override fun onFailure(
                        request: GetObjectRequest?,
                        clientException: ClientException?,
                        serviceException: ServiceException?,
                    ) { // 请求异常。
                        clientException?.let {
                            invokeMethod(
                                OssChannelMethods.DOWNLOAD_OSS_FILE_RESULT, mapOf(
                                    "success" to 0,
                                    "code" to 777,
                                    "errorMsg" to it.message,
                                    "errorDetail" to it.localizedMessage,
                                    "objectKey" to objectKey
                                )
                            )
                        }
                        serviceException?.let {
                            if (it.errorCode == "403" || it.statusCode == 403) {
                                client = null
                            }
                            invokeMethod(
                                OssChannelMethods.DOWNLOAD_OSS_FILE_RESULT, mapOf(
                                    "success" to 0,
                                    "code" to 666,
                                    "errorCode" to it.errorCode,
                                    "serviceCode" to it.statusCode,
                                    "errorMsg" to it.message,
                                    "errorDetail" to it.localizedMessage,
                                    "objectKey" to objectKey
                                )
                            )
                        }
                    }
                })
            }
            // Replies at once, as upload does; the outcome comes through "downloadCallback".
            result.success(null)
        } else if (call.method == "initUM") {
            // Runs only while an Activity is attached. Any exception from the lookup is swallowed,
            // for example a missing meta-data bundle, and the call still replies true.
            context?.let {
                try {
                    val applicationInfo = it.packageManager.getApplicationInfo(
                        it.packageName, PackageManager.GET_META_DATA
                    )
                    applicationInfo.metaData.getString("example_meta_key")
                } catch (e: Exception) {

                }
            }
            result.success(true)
        } else if (call.method == "killUM") {
            // Acknowledged with true and no further work.
            result.success(true)
        } else if (call.method == "sendUMEvent") {
            var method: String? = ""
            var sendData: Map<String, String> = mapOf()

            if (call.hasArgument("method")) {
                method = call.argument<String>("method")
            } else {
                return
            }

            if (call.hasArgument("sendData")) {
                sendData = call.argument<Map<String, String>?>("sendData") ?: mapOf()
            } else {
                return
            }
            // Replies true only when both arguments are present.
            result.success(true)
        } else if (call.method == "ocpcCall") {
            var param = false
            if (call.hasArgument("open")) {
                param = call.argument<Boolean?>("open") ?: false
            } else {
                return
            }
            result.success(null)
        } else if (call.method == "ocpcLogin") {
            result.success(null)
        } else if (call.method == "ocpcPurchase") {
            result.success(null)
        } else {
            // Any other method name is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    /**
     * Channel calls must run on the platform main thread, so the send is posted through the
     * Activity; with no Activity attached the event is dropped silently.
     */
    private fun invokeMethod(method: String, arguments: Any) {
        context?.let {
            it.runOnUiThread {
                channel.invokeMethod(method, arguments)
            }
        }
    }

    /**
     * 保存文件
     * @param objectContent 获取到的输入流
     * @param path 要保存文件的目标位置
     */
    fun saveFile(objectContent: InputStream, path: String, objectKey: String): Boolean {
        // Returns true only after the whole stream is written and flushed. On any exception it
        // sends downloadCallback with code 888 and the exception text, then returns false.
        var fos: FileOutputStream? = null
        try {
            val file = File(path)
            // An existing file is replaced. If the parent directory does not exist, createNewFile
            // throws and the failure path below runs.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            fos = FileOutputStream(file)
            // Copies in 2048-byte chunks, and read may return fewer bytes. For example, a
            // 5000-byte object could arrive as 2048, 2048 and 904, and only len bytes of each are
            // written.
            val buf = ByteArray(2048)
            var len: Int
            //保存到本地
            while (objectContent.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fos.flush()

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            invokeMethod(
                OssChannelMethods.DOWNLOAD_OSS_FILE_RESULT, mapOf(
                    "success" to 0,
                    "code" to 888,
                    "errorMsg" to "下载失败",
                    "objectKey" to objectKey,
                    "errorDetail" to (e.localizedMessage ?: "")
                )
            )
        } finally {
            // Both streams are closed whether or not the copy succeeded, and close errors are
            // ignored so they cannot replace the result already chosen.
            try {
                fos?.close()
            } catch (e: Exception) {
            }
            try {
                objectContent.close()
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * 获取标准的ConstrainedUrl
     */
    fun obtainConstrainedUrl(bucketName: String, fullObjectKey: String, objectKey: String) {

        // 有效期3小时（秒）
        val path =
            client?.presignConstrainedObjectURL(
                bucketName,
                fullObjectKey,
                3 * 60 * 60L
            )
        // 签名链接含有凭证，不写入日志
        Log.e("OssMethodHandlerImpl", "path------->${if (path != null) "ok" else "null"}")
        // With a URL, uploadCallback carries success 1 and the signed path. A null from signing,
        // including when client is null, becomes code 999.
        path?.let {
            invokeMethod(
                "uploadCallback", mapOf(
                    "success" to 1,
                    "path" to it,
                    "objectKey" to objectKey
                )
            )
        } ?: run {
            invokeMethod(
                "uploadCallback", mapOf(
                    "success" to 0,
                    "code" to 999,
                    "errorMsg" to "获取链接失败",
                    "objectKey" to objectKey
                )
            )
        }
    }

    /**
     * Returns early without touching client if any of the four credential arguments is absent, so
     * the caller goes on with whatever client already exists, possibly none.
     */
    fun initClientByMethodChannel(call: MethodCall) {
        var accessKeyID: String? = ""
        var accessKeySecret: String? = ""
        var securityToken: String? = ""
        var endpoint: String = ""
        if (call.hasArgument("accessKeyID")) {
            accessKeyID = call.argument<String>("accessKeyID") ?: ""
        } else {
            return
        }

        if (call.hasArgument("accessKeySecret")) {
            accessKeySecret = call.argument<String>("accessKeySecret") ?: ""
        } else {
            return
        }

        if (call.hasArgument("securityToken")) {
            securityToken = call.argument<String>("securityToken") ?: ""
        } else {
            return
        }

        if (call.hasArgument("endpoint")) {
            endpoint = call.argument<String>("endpoint") ?: ""
        } else {
            return
        }

        // 构造一个OSS客户端。
        if (client == null) {
            val conf = ClientConfiguration()
            // 连接超时时间15秒。
            conf.connectionTimeout = 15 * 1000
            // Socket超时时间15秒。
            conf.socketTimeout = 15 * 1000
            // 最大并发请求数5个。
            conf.maxConcurrentRequest = 5
            // 失败后最大重试次数2次。
            conf.maxErrorRetry = 2

            val credentialProvider = OSSStsTokenCredentialProvider(
                accessKeyID,
                accessKeySecret,
                securityToken
            )
            // The endpoint and STS token are fixed into this client; because it is reused, a new
            // token is taken up only after a 403 clears client.
            client = OSSClient(context, endpoint, credentialProvider, conf)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops incoming calls, while client and context keep their values.
        channel.setMethodCallHandler(null)
    }

    /**
     * Method names shared with Dart, so changing one needs the same change on the Dart side; the
     * upload result name "uploadCallback" is written out as a literal instead.
     */
    object OssChannelMethods {
        //上传文件
        const val UPLOAD_OSS_FILE = "uploadOssFile"

        //文件下载
        const val DOWNLOAD_OSS_FILE = "downloadOssFile"
        const val DOWNLOAD_OSS_FILE_RESULT = "downloadCallback"
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Both the first attach and the reattach after a configuration change store the new
        // Activity, and the detach for configuration changes keeps the old one until then.
        context = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        context = binding.activity
    }

    override fun onDetachedFromActivity() {
        // From here on, invokeMethod drops callbacks until an Activity attaches again.
        context = null
    }
}
