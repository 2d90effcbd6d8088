/*
 * Stand-ins for the servers the app talks to, which can't be reached from here: the app server
 * (AppServer.kt, with the identity server that the Firebase Auth stand-in signs in against), and
 * Facebook's Graph API, Twitter's API and Instagram's API (SocialApis.kt), the picture hosts, and
 * Firebase Storage's download host, which serves the Firebase Storage stand-in's files (the folder of
 * -Dfirebase.storage.dir, emptied at each start). One HTTPS server on this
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
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Request(val host: String, val method: String, val path: String, val query: Map<String, String>,
              val headers: Map<String, String>, val body: ByteArray) {
    /** The form fields of an application/x-www-form-urlencoded body. */
    val form: Map<String, String> by lazy {
        if (headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true) decodeForm(String(body)) else emptyMap()
    }
    val text get() = String(body, Charsets.UTF_8)
    val url get() = "https://$host$path"
}

class Response(val status: Int, val body: ByteArray, val type: String = "application/json") {
    constructor(status: Int, body: String, type: String = "application/json") : this(status, body.toByteArray(), type)
}

/** A stored file's bytes, typed by its name. */
fun storedFile(name: String, bytes: ByteArray) = Response(200, bytes, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")

/** A small PNG made from a URL: one solid disc, its colour taken from the URL. */
fun picture(url: String): Response {
    val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply { color = Color(url.hashCode() or (0xff shl 24), true); fillOval(0, 0, 48, 48); dispose() }
    return Response(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
}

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
    private val storage = File(System.getProperty("firebase.storage.dir") ?: "target/firebase-storage")

    /** Starts the servers with the seed data and nothing else. */
    fun start() {
        if (server != null) return
        requests.clear()
        storage.deleteRecursively()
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
            "api.instagram.com" to InstagramApi()::handle,
            "pbs.twimg.example" to { request -> picture(request.url) },
            "scontent.cdninstagram.example" to { request -> picture(request.url) },
            "www.app-host.example" to appServer::logo,
            "www.sponsor-site.example" to appServer::logo,
            "firebasestorage.googleapis.com" to ::storageFile)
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

    /** A download URL of the Firebase Storage stand-in: /v0/b/<bucket>/o/<path>. */
    private fun storageFile(request: Request): Response {
        val file = File(storage, request.path.substringAfter("/o/"))
        if (!request.path.startsWith("/v0/b/") || !file.isFile) return json(404, mapOf("error" to mapOf("code" to 404, "message" to "Not Found.")))
        return storedFile(file.name, file.readBytes())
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
        val bytes = response.body
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
