/*
 * Stand-in for the app server (https://www.app-server.example/), with the sites that serve its
 * sponsors' logos, and for the identity server behind the Firebase Auth stand-in, built from what
 * PCService and the sign-in code send and read. Users
 * and the server's sponsors come from stubs/seed.json; posts, uploaded files and post updates are
 * kept in memory. An ID token maps back to its user; an unknown token gets 403.
 */
package com.brabenor.prochatter.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds identity and app routes over one state: users come from the seed file once, while tokens,
 * posts, files and updates live only as long as this object.
 */
class AppServer(seed: File) {
    class Post(val nid: Long, val user: JsonObject, val request: JsonObject) {
        val files = mutableMapOf<String, ByteArray>()
        /**
         * Accepted update bodies in arrival order; update appends to this list under the post's
         * lock.
         */
        val updates = mutableListOf<JsonObject>()
    }

    /**
     * A seed that is not a JSON object throws here; users and sponsors are both read from it.
     */
    private val data = JsonParser.parseString(seed.readText()).asJsonObject
    val users: List<JsonObject> = data.getAsJsonArray("users").map { it.asJsonObject }
    /**
     * Refresh token from a sign-in to its user; entries are never removed.
     */
    private val refreshTokens = ConcurrentHashMap<String, JsonObject>()
    /**
     * ID token to its user; handle and update find the caller here.
     */
    private val idTokens = ConcurrentHashMap<String, JsonObject>()
    val posts = ConcurrentHashMap<Long, Post>()
    /**
     * incrementAndGet comes first, so the first post gets nid 101.
     */
    private val nextId = AtomicLong(100)

    /** identitytoolkit.googleapis.com: e-mail/password sign-in, and ID tokens for a signed-in user. */
    fun identity(request: Request): Response {
        val body = JsonParser.parseString(request.text).asJsonObject
        return when (request.path) {
            "/v1/accounts:signInWithPassword" -> {
                // The e-mail matches ignoring case; a body without email gives null, which matches
                // no user.
                val user = users.firstOrNull { it["email"].asString.equals(body["email"]?.asString, ignoreCase = true) }
                    ?: return json(400, mapOf("error" to "EMAIL_NOT_FOUND"))
                if (user["password"].asString != body["password"]?.asString) return json(400, mapOf("error" to "INVALID_PASSWORD"))
                // Each sign-in makes a new refresh token, so signing in twice leaves both valid.
                val refresh = UUID.randomUUID().toString()
                refreshTokens[refresh] = user
                json(200, mapOf("localId" to user["uid"].asString, "email" to user["email"].asString, "refreshToken" to refresh))
            }
            "/v1/accounts:token" -> {
                // Only a refresh token handed out by an earlier sign-in gets an ID token.
                val user = refreshTokens[body["refreshToken"]?.asString] ?: return json(400, mapOf("error" to "INVALID_REFRESH_TOKEN"))
                val token = "id-" + UUID.randomUUID()
                idTokens[token] = user
                json(200, mapOf("idToken" to token))
            }
            else -> json(404, mapOf("error" to "NOT_FOUND"))
        }
    }

    fun handle(request: Request): Response {
        // For "/api/user/get/id-x" the parts are api, user, get, id-x: the ID token is the last
        // segment and the route is everything before it.
        val parts = request.path.trim('/').split('/')
        if (parts.first() == "files") return postFile(request, parts.drop(1))
        val user = idTokens[parts.last()]
        val route = parts.dropLast(1).joinToString("/")
        // Update routes pass without a known last segment because update looks up its own user;
        // every other route passing here has a user, which the !! below rely on.
        if (user == null && !route.startsWith("api/post/update/")) return json(403, mapOf("error" to "Access denied: unknown token"))
        return when {
            request.method == "GET" && route == "api/user/get" -> json(200, userJson(user!!))
            request.method == "GET" && route == "api/pt/list" -> json(200, data.getAsJsonArray("sponsors"))
            request.method == "GET" && route == "login/whoAmI" -> json(200, mapOf("uid" to user!!["uid"].asString, "mail" to user["email"].asString))
            request.method == "POST" && route == "api/post" -> {
                val body = JsonParser.parseString(request.text).asJsonObject
                // Only the presence of text and sponsors is checked; their values are kept as
                // sent.
                if (!body.has("text") || !body.has("sponsors")) return json(400, mapOf("error" to "text and sponsors are required"))
                // The post belongs to the token's user, and only that user can add files or
                // updates to it.
                val post = Post(nextId.incrementAndGet(), user!!, body)
                posts[post.nid] = post
                json(201, mapOf("nid" to post.nid.toString()))
            }
            // Both upload routes share one handler, which takes whichever file part comes first.
            request.method == "POST" && (route == "api/images/postPicture" || route == "api/video/postVideo") -> upload(request, user!!)
            request.method == "POST" && route.startsWith("api/post/update/") -> update(request, parts)
            else -> json(404, mapOf("error" to "Not found"))
        }
    }

    /** files/users/<id>.png: a user's picture; files/<nid>/<name>: a file uploaded for a post. */
    private fun postFile(request: Request, path: List<String>): Response {
        // A user's picture is matched on the full request URL, before any post lookup.
        if (users.any { it["picture"].asString == request.url }) return picture(request.url)
        // The first segment is the nid and the rest the file name: files/101/a.jpg looks up
        // "a.jpg" in post 101; a non-numeric nid or an unknown name gives 404.
        val bytes = posts[path.first().toLongOrNull()]?.files?.get(path.drop(1).joinToString("/"))
            ?: return json(404, mapOf("error" to "Not found"))
        return storedFile(path.last(), bytes)
    }

    /** The logo of a server sponsor, at the path seed.json gives it. */
    fun logo(request: Request): Response =
        if (data.getAsJsonArray("sponsors").any { it.asJsonObject["image"].asString == request.path }) picture(request.url)
        else json(404, mapOf("error" to "Not found"))

    /** A multipart body with the file part ("image" or "video") and the post id ("pid"). */
    private fun upload(request: Request, user: JsonObject): Response {
        // With no "boundary=" in the content type, substringAfter gives an empty string, which is
        // rejected below.
        val boundary = request.headers["content-type"]?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return json(400, mapOf("error" to "multipart body expected"))
        val fields = multipart(request.body, boundary)
        // The file part is the first field that has a filename; its field name is not checked.
        val file = fields.entries.firstOrNull { it.value.first != null } ?: return json(400, mapOf("error" to "no file part"))
        // pid is read as text and trimmed, so surrounding whitespace in the part does not matter.
        val post = fields["pid"]?.second?.let { posts[String(it).trim().toLongOrNull()] }
        if (post == null || post.user != user) return json(400, mapOf("error" to "unknown pid"))
        post.files[file.value.first!!] = file.value.second
        // A file stored under an existing name replaces the earlier one; the returned URI is
        // served back through postFile.
        return json(201, mapOf("uri" to "https://www.app-server.example/files/${post.nid}/${file.value.first}"))
    }

    /** api/post/update/{id}/{token} with a PostUpdate, or .../fb/v5.0/{id} and .../instagram/{id} with a SocialMediaUpdateRequest. */
    private fun update(request: Request, parts: List<String>): Response {
        val body = JsonParser.parseString(request.text).asJsonObject
        // parts[3] follows api/post/update: "fb" or "instagram" on the social routes, otherwise
        // the post id.
        val delayed = parts[3] == "fb" || parts[3] == "instagram"
        // Social routes take the token from the body's firebaseToken, the others from the last
        // path segment.
        val user = idTokens[if (delayed) body["firebaseToken"]?.asString else parts.last()]
        // api/post/update/101/id-x gives post 101 with token id-x; api/post/update/fb/v5.0/101
        // gives post 101.
        val post = posts[(if (delayed) parts.last() else parts[3]).toLongOrNull()]
        if (user == null) return json(403, mapOf("error" to "Access denied: unknown token"))
        if (post == null || post.user != user) return json(404, mapOf("error" to "No such post"))
        // The kept body records which network it came through.
        if (delayed) body.addProperty("network", parts[3])
        synchronized(post) { post.updates += body }
        return json(202, mapOf("status" to "accepted"))
    }

    private fun userJson(user: JsonObject): JsonObject {
        // A new formatter on each call, so concurrent requests never share a SimpleDateFormat.
        val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        return JsonObject().apply {
            addProperty("id", user["id"].asLong)
            addProperty("name", user["name"].asString)
            addProperty("mail", user["email"].asString)
            // created is a fixed instant, while login is the time of this request.
            addProperty("created", dates.format(Date(1_500_000_000_000)))
            addProperty("login", dates.format(Date()))
            // a user without a picture has none in the answer
            if (user["picture"].asString.isNotEmpty()) add("picture", JsonObject().apply { addProperty("uri", user["picture"].asString) })
            add("roles", Gson().toJsonTree(user["roles"]))
        }
    }
}

/** Splits a multipart/form-data body: field name to (file name or null, bytes). */
fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String?, ByteArray>> {
    // ISO-8859-1 maps every byte to one char and back, so binary file parts survive the split and
    // the toByteArray below unchanged.
    val text = String(body, Charsets.ISO_8859_1)
    // The text before the first delimiter is dropped, as is the piece after the closing delimiter,
    // which starts with "--"; a repeated field name keeps its last part.
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        // A part without a name throws.
        val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
        val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        // A part's bytes are what follows its first blank line, without the CRLF before the next
        // delimiter.
        name to (file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}
