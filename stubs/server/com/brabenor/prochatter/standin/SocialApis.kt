/*
 * Plain stand-ins for Facebook's Graph API (graph.facebook.com, graph-video.facebook.com), Twitter's
 * API (api.twitter.com, upload.twitter.com) and Instagram's API (api.instagram.com): each answers in
 * the format the app parses (Graph serves its pictures too), with ids and names built from the request, and errors where the
 * request is malformed (Twitter checks each OAuth 1.0a signature). What they receive is kept for
 * the tests to read.
 */
package com.brabenor.prochatter.standin

import com.google.gson.JsonObject
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private fun graphError(message: String) = json(400, mapOf("error" to mapOf("message" to message, "type" to "OAuthException", "code" to 190)))

class GraphApi {
    class Page(val id: Long, val name: String, val token: String)

    private val ids = AtomicLong(5000)
    /** Photos, feed posts and videos as the pages got them: (page id, the request's form). */
    val published = CopyOnWriteArrayList<Pair<Long, Map<String, String>>>()

    /** A user's two pages, named after the user's token. */
    fun pages(userToken: String) = (1..2).map {
        val id = 1000L + (userToken.hashCode().toLong() and 0xffff) * 10 + it
        Page(id, "Page $it of ${userToken.take(8)}", "page-token-$id")
    }

    fun handle(request: Request): Response {
        val path = request.path.split('/').filter { it.isNotEmpty() }.dropWhile { it.startsWith("v") && it.contains('.') }
        val page = path.firstOrNull()?.toLongOrNull()
        // the picture edge's image needs no access token
        if (page != null && (path.getOrNull(1) == "picture.png" || path.getOrNull(1) == "picture" && request.query["redirect"] != "false"))
            return picture(request.url)
        val token = request.query["access_token"] ?: request.form["access_token"]
            ?: return graphError("An active access token must be used to query information about the current user.")
        return when {
            path == listOf("me") -> json(200, mapOf("id" to (token.hashCode().toLong() and 0xffffff).toString(), "name" to "Facebook User ${token.take(8)}"))
            path == listOf("me", "accounts") ->
                json(200, mapOf("data" to pages(token).map { mapOf("id" to it.id.toString(), "name" to it.name, "access_token" to it.token) }))
            page != null && path.getOrNull(1) == "picture" ->
                json(200, mapOf("data" to mapOf("url" to "https://graph.facebook.com/$page/picture.png", "height" to 200, "width" to 200)))
            page != null && request.method == "POST" && path.getOrNull(1) in setOf("photos", "feed", "videos") -> {
                if (token != "page-token-$page") return graphError("Invalid page access token.")
                val required = mapOf("photos" to "url", "feed" to "message", "videos" to "file_url")[path[1]]!!
                if (request.form[required].isNullOrEmpty()) return graphError("(#100) $required is required")
                published += page to request.form
                val id = ids.incrementAndGet()
                json(200, mapOf("id" to if (path[1] == "feed") "${page}_$id" else "$id"))
            }
            else -> graphError("Unsupported request: ${request.method} ${request.path}")
        }
    }
}

class TwitterApi(private val consumerKey: String = "stand-in-consumer-key", private val consumerSecret: String = "stand-in-consumer-secret") {
    class Media(val type: String, val total: Long) {
        val chunks = sortedMapOf<Int, ByteArray>()
        var finalized = false
    }

    private val ids = AtomicLong(9_000_000_000_000L)
    private val requestTokens = ConcurrentHashMap<String, Pair<String, String>>() // token -> (secret, PIN)
    val accessTokens = ConcurrentHashMap<String, String>() // token -> secret
    val media = ConcurrentHashMap<String, Media>()
    val tweets = CopyOnWriteArrayList<Map<String, String>>()
    val screenName = "standin_athlete"

    /** The PIN the user reads on the authenticate page for a request token. */
    fun pinFor(requestToken: String) = requestTokens[requestToken]?.second

    fun handle(request: Request): Response {
        if (request.path == "/oauth/authenticate") {
            val pin = pinFor(request.query["oauth_token"] ?: "") ?: return Response(400, "Invalid request token", "text/plain")
            return Response(200, "<html><body><p>Enter this PIN in the app: <code id=\"pin\">$pin</code></p></body></html>", "text/html")
        }
        val oauth = request.headers["authorization"]?.takeIf { it.startsWith("OAuth ") }?.removePrefix("OAuth ")
            ?.split(", ")?.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=').trim('"'), "UTF-8") }
            ?: return error(400, 215, "Bad Authentication data.")
        if (oauth["oauth_consumer_key"] != consumerKey) return error(401, 32, "Could not authenticate you.")
        val token = oauth["oauth_token"]
        val tokenSecrets = when (request.path) {
            "/oauth/request_token" -> listOf("")
            // the app signs the PIN exchange without the request token's secret, which this accepts too
            "/oauth/access_token" -> listOf("", requestTokens[token]?.first ?: return error(401, 89, "Invalid or expired token."))
            else -> listOf(accessTokens[token] ?: return error(401, 89, "Invalid or expired token."))
        }
        if (tokenSecrets.none { signature(request, oauth, it) == oauth["oauth_signature"] }) return error(401, 32, "Could not authenticate you.")
        val params = request.query + request.form
        return when (request.path) {
            "/oauth/request_token" -> {
                val requestToken = "req-" + ids.incrementAndGet()
                requestTokens[requestToken] = "req-secret-${ids.incrementAndGet()}" to (1_000_000 + (ids.get() % 9_000_000)).toString()
                Response(200, "oauth_token=$requestToken&oauth_token_secret=${requestTokens[requestToken]!!.first}&oauth_callback_confirmed=true", "text/plain")
            }
            "/oauth/access_token" -> {
                if (params["oauth_verifier"] != requestTokens[token]!!.second) return Response(401, "Error processing your OAuth request: Invalid oauth_verifier parameter", "text/plain")
                requestTokens.remove(token)
                val accessToken = "acc-" + ids.incrementAndGet()
                accessTokens[accessToken] = "acc-secret-" + ids.incrementAndGet()
                Response(200, "oauth_token=$accessToken&oauth_token_secret=${accessTokens[accessToken]}&user_id=${ids.get()}&screen_name=$screenName", "text/plain")
            }
            "/1.1/users/show.json" -> json(200, mapOf("id_str" to "42", "screen_name" to params["screen_name"],
                "profile_image_url_https" to "https://pbs.twimg.example/profile_images/42/${params["screen_name"]}_normal.jpg"))
            "/1.1/media/upload.json" -> upload(request, params)
            "/1.1/statuses/update.json" -> {
                val status = params["status"] ?: return error(400, 170, "Missing required parameter: status.")
                if (status.codePointCount(0, status.length) > 280) return error(403, 186, "Tweet needs to be a bit shorter.")
                val mediaIds = params["media_ids"]?.split(',') ?: emptyList()
                if (mediaIds.any { media[it]?.finalized != true }) return error(400, 324, "Invalid media id.")
                tweets += params
                val id = ids.incrementAndGet()
                json(200, mapOf("id" to id, "id_str" to "$id", "text" to status, "user" to mapOf("screen_name" to screenName)))
            }
            else -> error(404, 34, "Sorry, that page does not exist.")
        }
    }

    /** INIT, APPEND (multipart), FINALIZE and STATUS of the chunked media upload. */
    private fun upload(request: Request, form: Map<String, String>): Response {
        val params = if (form.isEmpty() && request.method == "POST") {
            val boundary = request.headers["content-type"]?.substringAfter("boundary=", "") ?: ""
            multipart(request.body, boundary).mapValues { String(it.value.second, Charsets.ISO_8859_1) }
        } else form
        val id = params["media_id"]
        val item = id?.let { media[it] }
        return when (params["command"]) {
            "INIT" -> {
                val total = params["total_bytes"]?.toLongOrNull() ?: return error(400, 38, "total_bytes parameter is missing.")
                val type = params["media_type"] ?: return error(400, 38, "media_type parameter is missing.")
                val newId = ids.incrementAndGet().toString()
                media[newId] = Media(type, total)
                json(202, mediaJson(newId))
            }
            "APPEND" -> {
                if (item == null || item.finalized) return error(400, 324, "Invalid media id.")
                val segment = params["segment_index"]?.toIntOrNull() ?: return error(400, 38, "segment_index parameter is missing.")
                item.chunks[segment] = Base64.getMimeDecoder().decode(params["media_data"] ?: return error(400, 38, "media_data parameter is missing."))
                Response(204, "")
            }
            "FINALIZE" -> {
                if (item == null) return error(400, 324, "Invalid media id.")
                val size = item.chunks.values.sumOf { it.size.toLong() }
                if (size != item.total) return error(400, 324, "File size does not match: $size of ${item.total} bytes.")
                item.finalized = true
                json(201, mediaJson(id).apply {
                    addProperty("size", size)
                    if (item.type.startsWith("video")) add("processing_info", JsonObject().apply {
                        addProperty("state", "pending"); addProperty("check_after_secs", 1)
                    })
                })
            }
            "STATUS" -> if (item == null) error(400, 324, "Invalid media id.") else json(200, mediaJson(id).apply {
                add("processing_info", JsonObject().apply { addProperty("state", "succeeded"); addProperty("progress_percent", 100) })
            })
            else -> error(400, 38, "command parameter is missing.")
        }
    }

    private fun mediaJson(id: String) = JsonObject().apply {
        addProperty("media_id", id.toLong()); addProperty("media_id_string", id)
        addProperty("expires_after_secs", 86400); addProperty("media_key", "3_$id")
    }

    /** OAuth 1.0a HMAC-SHA1 over the method, the URL and the OAuth, query and form parameters. */
    private fun signature(request: Request, oauth: Map<String, String>, tokenSecret: String): String {
        val params = (oauth - "oauth_signature" + request.query + request.form).toSortedMap()
        val base = listOf(request.method, "https://${request.host}${request.path}",
            params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }).joinToString("&") { encode(it) }
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec("${encode(consumerSecret)}&${encode(tokenSecret)}".toByteArray(), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(base.toByteArray()))
    }

    private fun encode(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun error(status: Int, code: Int, message: String) = json(status, mapOf("errors" to listOf(mapOf("code" to code, "message" to message))))
}

class InstagramApi {
    fun handle(request: Request): Response {
        val token = request.query["access_token"]
        if (request.path.trimEnd('/') != "/v1/users/self") return json(404, mapOf("meta" to mapOf("code" to 404, "error_type" to "APINotFoundError")))
        if (token.isNullOrEmpty() || token == "null") return json(400, mapOf("meta" to mapOf("code" to 400,
            "error_type" to "OAuthParameterException", "error_message" to "Missing client_id or access_token URL parameter.")))
        val id = token.hashCode().toLong() and 0xffffff
        return json(200, mapOf("data" to mapOf("id" to "$id", "username" to "insta_$id", "full_name" to "Instagram User $id",
            "profile_picture" to "https://scontent.cdninstagram.example/$id.jpg")))
    }
}
