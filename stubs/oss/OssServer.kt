// Stand-in for the Aliyun OSS server, a cloud service that can't be had here: a small HTTP server on
// 127.0.0.1 (an ephemeral port) that stores each PUT body under its /bucket/key and serves it back on
// GET, also through a signed link. It refuses with 403 any request whose access key id or security
// token is not the one it was started with; it checks no signature. Calls pass its [endpoint].
package oss

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class OssServer(private val accessKeyId: String, private val securityToken: String) : AutoCloseable {
    /** The stored objects, by their path /bucket/key. */
    val objects = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        // A signed link carries its credentials in the query; other requests carry them in headers.
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val headers = exchange.requestHeaders
        val keyId = headers.getFirst("Authorization")?.removePrefix("OSS ")?.substringBeforeLast(":")
            ?: query["OSSAccessKeyId"]
        val token = headers.getFirst("x-oss-security-token") ?: query["security-token"]
        val path = exchange.requestURI.path
        // Only PUT and GET are served; DELETE, HEAD and the rest get 405, though OSS supports
        // them.
        when {
            keyId != accessKeyId || token != securityToken -> sendError(
                exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist."
            )
            exchange.requestMethod == "PUT" -> {
                objects[path] = exchange.requestBody.readBytes()
                exchange.sendResponseHeaders(200, -1)
            }
            exchange.requestMethod == "GET" -> {
                val body = objects[path]
                    ?: return sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.")
                // A length of 0 would mean a chunked body; -1 means none.
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> sendError(exchange, 405, "MethodNotAllowed", "The method is not allowed.")
        }
    }

    /** Answers as OSS does, with its XML error. */
    private fun sendError(exchange: HttpExchange, status: Int, code: String, message: String) {
        // RequestId is always 0 here; OSS gives each request its own.
        val body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>$code</Code>\n" +
            "  <Message>$message</Message>\n  <RequestId>0</RequestId>\n</Error>\n").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/xml")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
