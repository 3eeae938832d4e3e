/*
 * Stand-in for the app's API server, which can't be had here. Written from the app's calls only:
 * it answers the version check (GET api/system/coll/system/checkVersion) by comparing the
 * request's versions with the latest app and web versions it is started with, and serves the web
 * update zip it is given. It listens on 127.0.0.1 only; the host points the app at baseUrl.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StubApiServer(
    var latestAppVerNo: String,
    var latestWebVerNo: String,
    var webZip: ByteArray? = null,
    var webUpgradeRemark: String = "A new version of the web app is ready.",
) : Closeable {

    /** A request as the server saw it: path, query parameters and headers (names in lower case). */
    class Seen(val path: String, val query: Map<String, String>, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Seen>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val path = exchange.requestURI.path
        requests += Seen(path, query, exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() })
        when (path) {
            "/api/system/coll/system/checkVersion" -> {
                val missing = listOf("packageId", "appVerNo", "webVerNo").firstOrNull { query[it].isNullOrEmpty() }
                if (missing != null) {
                    answer(exchange, mapOf("code" to "400", "msg" to "missing $missing"))
                } else {
                    answer(exchange, mapOf("code" to "200", "msg" to "success", "data" to mapOf(
                        "newAppFlag" to (compareVersions(query.getValue("appVerNo"), latestAppVerNo) < 0),
                        "appVerNo" to latestAppVerNo,
                        "newWebFlag" to (compareVersions(query.getValue("webVerNo"), latestWebVerNo) < 0),
                        "webVerNo" to latestWebVerNo,
                        "webUpgradeUrl" to "${baseUrl}web/upgrade.zip",
                        "webUpgradeRemark" to webUpgradeRemark,
                    )))
                }
            }
            "/web/upgrade.zip" -> {
                val zip = webZip
                if (zip == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.responseHeaders.add("Content-Type", "application/zip")
                    exchange.sendResponseHeaders(200, zip.size.toLong())
                    exchange.responseBody.write(zip)
                }
            }
            else -> answer(exchange, mapOf("code" to "404", "msg" to "no route $path"))
        }
    }

    private fun answer(exchange: HttpExchange, body: Map<String, Any>) {
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** Compares dotted versions number by number: "2.0.10" is newer than "2.0.9". */
        private fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
