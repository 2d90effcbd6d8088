/*
 * Stand-ins for the servers the app talks to, which can't be reached from here: the app server
 * (AppServer.kt, with the identity server that the Firebase Auth stand-in signs in against), and
 * Facebook's Graph API, Twitter's API and Instagram's API (SocialApis.kt). One HTTPS server on this
 * machine's port 443 answers for all their host names, which stubs/hosts points here
 * (-Djdk.net.hosts.file); its certificate is made by the build (pom.xml) into target/tls, whose
 * trust store the JVM is given (-Djavax.net.ssl.trustStore). Every request is kept in `requests`.
 */
package com.brabenor.prochatter.standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Request(val host: String, val method: String, val path: String, val query: Map<String, String>,
              val headers: Map<String, String>, val body: ByteArray) {
    /** The form fields of an application/x-www-form-urlencoded body. */
    val form: Map<String, String> by lazy {
        if (headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true) decodeForm(String(body)) else emptyMap()
    }
    val text get() = String(body, Charsets.UTF_8)
}

class Response(val status: Int, val body: String, val type: String = "application/json")

fun json(status: Int, value: Any): Response = Response(status, if (value is JsonElement) value.toString() else Gson().toJson(value))

fun decodeForm(s: String): Map<String, String> = s.split('&').filter { it.contains('=') }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
}

object StandIns {
    private const val PASSWORD = "changeit"
    private var server: HttpsServer? = null
    val requests = CopyOnWriteArrayList<Request>()
    lateinit var appServer: AppServer
    lateinit var graph: GraphApi
    lateinit var twitter: TwitterApi
    private lateinit var hosts: Map<String, (Request) -> Response>

    /** Starts the servers with the seed data and nothing else. */
    fun start() {
        if (server != null) return
        requests.clear()
        appServer = AppServer(File("stubs/seed.json"))
        graph = GraphApi()
        twitter = TwitterApi()
        hosts = mapOf(
            "www.app-server.example" to appServer::handle,
            "identitytoolkit.googleapis.com" to appServer::identity,
            "graph.facebook.com" to graph::handle,
            "graph-video.facebook.com" to graph::handle,
            "api.twitter.com" to twitter::handle,
            "upload.twitter.com" to twitter::handle,
            "api.instagram.com" to InstagramApi()::handle)
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File("target/tls/server.p12")).use { keys.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> answer(exchange) }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val response = try {
            val query = exchange.requestURI.rawQuery?.let { decodeForm(it) } ?: emptyMap()
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val request = Request(exchange.requestHeaders.getFirst("Host").substringBefore(':'), exchange.requestMethod,
                exchange.requestURI.path, query, headers, exchange.requestBody.readBytes())
            requests += request
            hosts[request.host]?.invoke(request) ?: json(404, mapOf("error" to "unknown host ${request.host}"))
        } catch (e: Exception) {
            json(400, mapOf("error" to e.toString()))
        }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
