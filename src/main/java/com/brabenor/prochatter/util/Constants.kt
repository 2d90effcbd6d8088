/*
 * Shared constants (intent extras, service action names, Twitter and Facebook endpoints) and
 * global mutable app state, together with helpers that read and change that state. The top-level
 * variables userSettings and allSponsors are read by the login checks, sponsor lookups and hashtag
 * builder. allSponsors stays null until something assigns it or addSponsor creates it, and
 * updateAllSponsorsByName needs it already set. Sponsor and settings changes are mirrored to
 * Firebase Realtime Database under the signed-in user's uid, and logo files are deleted from
 * Firebase Storage. Twitter requests are signed along the path addTwitterOAuth →
 * getUrlWithoutParams → getOAuthHeader → getSignature → sha1, which produces an OAuth 1.0
 * HMAC-SHA1 Authorization header.
 */
package com.brabenor.prochatter.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.MenuItem
import android.webkit.MimeTypeMap
import androidx.annotation.ColorInt
import androidx.exifinterface.media.ExifInterface
import com.facebook.AccessToken
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.GsonBuilder
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.model.FacebookPage
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.model.User
import com.brabenor.prochatter.model.facebook
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.model.instagram
import com.brabenor.prochatter.model.twitter
import com.twitter.sdk.android.core.internal.network.UrlUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

/**
 * Multipart separator used by getFormDataString: each part opens with TWO_HYPHENS + BOUNDARY +
 * CRLF, and the body closes with TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF.
 */
const val BOUNDARY = "----ProChattrrFormBoundary"
const val CRLF = "\r\n"
const val EXISTING_SPONSOR_NAMES_LIST_EXTRA = "EXISTING_SPONSOR_NAMES_LIST_EXTRA"
const val FACEBOOK_GRAPH_VERSION = "v5.0"
const val FACEBOOK_POST_LINK = "https://www.facebook.com/ID_REPLACE"
const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
const val GSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
const val INSTAGRAM_PACKAGE_NAME = "com.instagram.android"
const val INSTAGRAM_RESPONSE = "instagramResponse"
const val MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA = "MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA"
/**
 * 102400 is 100 × 1024 bytes.
 */
const val MINIMUM_TWITTER_MEDIA_CHUNK_SIZE = 102400L
const val PROCHATTRR_POST_ID_EXTRA = "PROCHATTRR_POST_ID_EXTRA"
const val PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE = "PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE"
const val PROCHATTRR_SERVICE_ACTION_LOGIN = "PROCHATTRR_SERVICE_ACTION_LOGIN"
const val PROCHATTRR_SERVICE_ACTION_POST = "PROCHATTRR_SERVICE_ACTION_POST"
const val PROCHATTRR_SERVICE_ACTION_STATUS = "PROCHATTRR_SERVICE_ACTION_STATUS"
const val PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN = "PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN"
const val PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE = "PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE"
const val PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY = "PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY"
const val PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST = "PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST"
const val PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST = "PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST"
const val PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA = "PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA"
const val PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA = "PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA"
const val PROCHATTRR_SERVICE_POST_SHARE_EXTRA = "PROCHATTRR_SERVICE_POST_SHARE_EXTRA"
const val PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA = "PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA"
const val PROCHATTRR_SERVICE_POST_TEXT_EXTRA = "PROCHATTRR_SERVICE_POST_TEXT_EXTRA"
const val PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA = "PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA"
const val PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA = "PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA"
const val PROCHATTRR_SERVICE_STATUS_EXTRA = "PROCHATTRR_SERVICE_STATUS_EXTRA"
const val PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA = "PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA"
const val PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA = "PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA"
const val PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA = "PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA"
const val PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_SECRET_EXTRA = "PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_SECRET_EXTRA"
const val PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA = "PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA"
const val PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA = "PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA"
const val SPONSOR_NAME_EXTRA = "SPONSOR_NAME_EXTRA"
const val TWITTER_AUTH_URL = "https://api.twitter.com/oauth/request_token"
const val TWITTER_MEDIA_URL = "https://upload.twitter.com/1.1/media/upload.json"
/**
 * The request token is appended straight after the trailing "oauth_token=".
 */
const val TWITTER_PIN_URL = "https://api.twitter.com/oauth/authenticate?oauth_token="
const val TWITTER_POST_LINK = "https://www.twitter.com/USERNAME_REPLACE/status/ID_REPLACE"
const val TWITTER_POST_URL = "https://api.twitter.com/1.1/statuses/update.json"
const val TWITTER_PROFILE_URL = "https://api.twitter.com/1.1/users/show.json"
const val TWITTER_VERIFY_URL = "https://api.twitter.com/oauth/access_token"
const val TWO_HYPHENS = "--"
const val WHO_AM_I = "WHO_AM_I"

/**
 * Starts empty and is shared by everything that reads the list.
 */
var facebookPages: MutableList<FacebookPage> = ArrayList()

/**
 * Starts with the four share items in this order: facebook, facebookPage, twitter, instagram.
 */
var allShareItems: MutableList<ShareItem> = listOf(facebook, facebookPage, twitter, instagram) as MutableList<ShareItem>

/**
 * Null until a user is assigned.
 */
var proChattrrUser: User? = null

/**
 * While this is null, isLoggedInToTwitter and isLoggedInToInstagram both return false, because the
 * safe calls yield null.
 */
var userSettings: FirebaseUserSettings? = null

/**
 * Null means sponsors are not loaded yet: getSponsorByName then returns null, addSponsor creates
 * the list, and updateAllSponsorsByName throws through its !!.
 */
var allSponsors: MutableList<Sponsor>? = null

/**
 * Delegates to the Drawable extension, so the same API-level choice applies to menu icons.
 */
fun MenuItem.setFilterColor(@ColorInt color: Int) {
    icon.setFilterColor(color)
}
fun Drawable.setFilterColor(@ColorInt color: Int) {
    // mutate() gives this drawable its own state, so the filter does not tint other drawables
    // loaded from the same resource.
    mutate()
    // BlendModeColorFilter exists only from API 29 (Q). Older devices use the PorterDuff overload.
    // SRC_ATOP keeps the icon's alpha shape and replaces its colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
    else
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}
fun addSponsor(sponsor: CustomSponsor) {
    // This may be called if for some reason we haven't loaded all sponsors yet.  If this is the
    // first one we're loading, we'll need to initialize it first.
    if (allSponsors == null)
        allSponsors = ArrayList<Sponsor>()

    // Ok new sponsor!  Woo hoo.  Save it!  But only if we don't already have one of that name.
    if (!(allSponsors!!.containsName(sponsor.name)))
        // A sponsor whose name is already present is dropped silently, and the earlier entry
        // stays. This changes only the in-memory list; saveCustomSponsor is what writes to
        // Firebase.
        allSponsors!!.add(sponsor)
}

// This is to update a sponsor by name, so we'll get rid of the last sponsor in the list with that
// name and add the newly provided sponsor.
fun updateAllSponsorsByName(name: String, sponsor: CustomSponsor) {
    // Only the last entry with that name is removed, and the new sponsor is appended at the end,
    // so its position changes. For example, [A, B, A'] updated for name A with A2 becomes [A, B,
    // A2].
    val existingSponsor: Sponsor? = allSponsors!!.filter { it.name == name }.lastOrNull()
    
    if (existingSponsor != null)
        allSponsors?.remove(existingSponsor)
    allSponsors?.add(sponsor)
}

fun List<Sponsor>.containsName(name: String): Boolean {
    // Exact, case-sensitive name comparison.
    return this.any { it.name == name }
}

fun MutableList<Sponsor>.removeByName(name: String) {
    // Mirrors updateAllSponsorsByName: only the last match is removed, and nothing happens when no
    // entry has the name.
    val sponsor: Sponsor? = this.filter { it.name == name }.lastOrNull()

    if (sponsor != null)
        this.remove(sponsor)
}

fun isLoggedInToFacebook(): Boolean {
    // Relies on the Facebook SDK's cached current access token rather than on userSettings.
    return AccessToken.getCurrentAccessToken() != null
}

fun isLoggedInToTwitter(): Boolean {
    // A token counts as present only when it is neither null nor an empty string.
    return userSettings?.twitterToken != null && userSettings?.twitterToken != ""
}

fun isLoggedInToInstagram(): Boolean {
    return userSettings?.instagramToken != null && userSettings?.instagramToken != ""
}

fun isLoggedInToProChatter(): Boolean {
    // Signed in means Firebase Auth has a current user.
    return FirebaseAuth.getInstance().currentUser != null
}

fun userFromJson(json: String): User {
    // Dates in this JSON are parsed with an RFC 1123-style pattern, not with GSON_DATE_FORMAT.
    // Malformed JSON makes Gson throw.
    val gsonBuilder = GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz")
    val gson = gsonBuilder.create()

    return gson.fromJson(json, User::class.java)
}

fun getRealPathFromURI(contentUri: Uri): String {
    // Returns only the URI's path component, with no resolution through a content resolver. A URI
    // without a path throws because of the !!.
    return contentUri.path!!
}

/**
 * This saves all settings in the userSettings variable.  It requires the "user" to be logged in, but
 * does not care which user it is.
 */
fun saveUserSettings() {
    if (FirebaseAuth.getInstance().currentUser != null) {
        val mFirebaseDatabase = FirebaseDatabase.getInstance()
        // Settings live at <uid>/settings, and setValue replaces that whole node with the
        // serialized userSettings object.
        val myRef = mFirebaseDatabase.getReference(FirebaseAuth.getInstance().currentUser!!.uid).child("settings")
        myRef.setValue(userSettings)
        Timber.i("Just saved: %s", userSettings)
    }
    else
        Timber.e("Could not save settings, because currentUser was null")
}

fun saveCustomSponsor(sponsor: CustomSponsor) {
    if (FirebaseAuth.getInstance().currentUser != null) {
        // The sponsor name is used as the key under <uid>/sponsors, so saving another sponsor with
        // the same name overwrites it. When no user is signed in, nothing happens and nothing is
        // logged.
        val myRef = FirebaseDatabase.getInstance().getReference(FirebaseAuth.getInstance().currentUser!!.uid).child(String.format("sponsors/%s", sponsor.name))
        myRef.setValue(sponsor)
    }
}

fun deleteCustomSponsor(customSponsor: CustomSponsor) {
    if (FirebaseAuth.getInstance().currentUser != null) {
        val myRef = FirebaseDatabase.getInstance().getReference(FirebaseAuth.getInstance().currentUser!!.uid).child(String.format("sponsors/%s", customSponsor.name))
        // The logo file is deleted only after the database entry is removed without error. The
        // result of the storage delete is not observed.
        myRef.removeValue { databaseError: DatabaseError?, _: DatabaseReference ->
            if (databaseError != null) {
                Timber.e("Error deleting sponsor:  %s", databaseError.message)
            }
            else {
                // The storage path must match where the logo was stored:
                // <uid>/sponsorLogos/<name>.<logoExtension>.
                val sponsorLogoRef = FirebaseStorage.getInstance().reference.child(String.format("%s/sponsorLogos/%s.%s", FirebaseAuth.getInstance().currentUser!!.uid, customSponsor.name, customSponsor.logoExtension))
                sponsorLogoRef.delete()
            }
        }
    }
}

@Throws(FileNotFoundException::class)
fun saveBitmapToCache(bm: Bitmap, number: Int, ctx: Context): File {
    // The file name depends only on number, so saving again with the same number overwrites the
    // earlier cached photo.
    val photoFile = File(ctx.cacheDir, String.format("photo-%d.jpg", number))

    val fos = FileOutputStream(photoFile)
    // JPEG at quality 85. use closes the stream even if compress throws.
    fos.use { bm.compress(Bitmap.CompressFormat.JPEG, 85, it) }

    return photoFile
}

/**
 * This gets Strings for use in media form POST data.
 */
fun getPostDataString(params: Map<String, String?>): String {
    // Builds an application/x-www-form-urlencoded body in the map's iteration order. For example,
    // {a: "1", b: "x y"} gives "a=1&b=x+y", because URLEncoder turns a space into "+".
    val result = StringBuilder()
    var first = true

    for (key in params.keys) {
        if (first)
            first = false
        else
            result.append("&")

        result.append(URLEncoder.encode(key, "UTF-8"))
        result.append("=")
        result.append(URLEncoder.encode(params[key], "UTF-8"))
    }

    return result.toString()
}

/**
 * This gets Strings for use in media data POST data.
 */
fun getFormDataString(params: Map<String, String?>, filename: String?): String {
    // Builds a multipart/form-data body in the map's iteration order, with values written raw. For
    // example, {command: "INIT"} gives "--BOUNDARY\r\nContent-Disposition: form-data;
    // name=\"command\"\r\n\r\nINIT\r\n--BOUNDARY--\r\n", where BOUNDARY stands for the constant's
    // text.
    val builder = StringBuilder()

    for (key in params.keys) {
        val next = params[key]

        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF)
        builder.append("Content-Disposition: form-data; name=\"")
            .append(key).append("\"")
        // Only the media_data part gets a filename and an octet-stream Content-Type header; every
        // other part is a plain field.
        if ("media_data" == key) {
            builder.append("; filename=\"")
                .append(filename)
                .append("\"")
                .append(CRLF)
                .append("Content-Type: application/octet-stream")
        }
        // The blank line (two CRLFs) separates a part's headers from its value.
        builder.append(CRLF)
            .append(CRLF)
            .append(next)
            .append(CRLF)
    }

    builder.append(TWO_HYPHENS).append(BOUNDARY).append(TWO_HYPHENS)
        .append(CRLF)

    return builder.toString()
}

fun getStringFromList(list: List<String>): String {
    // Joins with commas. For example, ["a", "b"] gives "a,b", and an empty list returns "" through
    // the early exit before the trailing comma is cut.
    val builder = StringBuilder()
    for (s in list) {
        builder.append(s)
            .append(",")
    }

    if (builder.isEmpty())
        return ""

    return builder.toString().substring(0, builder.length - 1)
}

fun getOAuthHeader(
        url: String, method: String, oauthParams: SortedMap<String, String?>,
        requestParams: SortedMap<String, String?>?,
        consumerSecret: String, tokenSecret: String): String {

    // The signature must be computed before oauth_signature is put into the map, so the signature
    // never signs itself.
    val sig = getSignature(oauthParams, requestParams, url, method, consumerSecret, tokenSecret)

    // This writes into the caller's map, which afterwards holds oauth_signature.
    oauthParams.put("oauth_signature", sig)

    val builder = StringBuilder()
    builder.append("OAuth ")

    // Keys come out sorted because the map is a SortedMap. The trailing ", " is cut off below, so
    // {oauth_nonce: "n", oauth_signature: "s"} becomes: OAuth oauth_nonce="n",
    // oauth_signature="s".
    for (key in oauthParams.keys) {
        builder.append(UrlUtils.percentEncode(key))
            .append('=')
            .append('"')
            .append(UrlUtils.percentEncode(oauthParams[key]))
            .append('"')
            .append(", ")
    }

    return builder.substring(0, builder.length - 2)
}

fun addTwitterOAuth(conn: HttpURLConnection, oauthParams: SortedMap<String, String?>, requestParams: SortedMap<String, String?>?,
                    consumerSecret: String, tokenSecret: String): HttpURLConnection {
    // The method is read from the connection, so setRequestMethod must be called first; otherwise
    // the request is signed as the default GET. The header must also be added before the
    // connection connects, because HttpURLConnection rejects request properties after that.
    val httpUrl = getUrlWithoutParams(conn)
    val method = conn.requestMethod

    conn.setRequestProperty("Authorization", getOAuthHeader(httpUrl, method, oauthParams, requestParams,
            consumerSecret, tokenSecret))

    return conn
}

/**
 * The URL format is dynamic, so we need to strip out the parameters before we sign it.  This
 * gets us a base URL to work with.
 * @param conn - Our HttpURLConnection
 * @return - String, which is a URI
 */
fun getUrlWithoutParams(conn: HttpURLConnection): String {
    val url = Uri.parse(conn.url.toString())

    val scheme: String? = url.scheme
    val authority: String? = url.authority
    val path: String? = url.path

    val uri =  URI(scheme, authority, path, null, null)

    return uri.toString()
}

fun getSignature(
        oauthParams: SortedMap<String, String?>,
        requestParams: SortedMap<String, String?>?, url: String,
        method: String,
        consumerSecret: String, tokenSecret: String): String {

    val paramString = StringBuilder()

    // Both maps are merged into one TreeMap so that all parameters are sorted together by key.
    // oauthParams is added last, so on a key clash its value wins.
    val allParams: SortedMap<String?, String?> = TreeMap()
    if (requestParams != null) {
        allParams.putAll(requestParams)
    }
    allParams.putAll(oauthParams)
    for (nextKey in allParams.keys) {
        paramString.append(UrlUtils.percentEncode(nextKey))
                .append('=')
                .append(UrlUtils.percentEncode(allParams[nextKey]))
                .append('&')
    }

    // Removes the final "&" left by the loop.
    val parameterString = paramString.substring(0, paramString.length - 1)
    paramString.setLength(0)

    // The base string is METHOD&enc(url)&enc(parameterString). The parameter string is
    // percent-encoded a second time, so its "=" becomes %3D and its "&" becomes %26.
    paramString.append(method.toUpperCase(Locale.getDefault()))
            .append('&')
            .append(UrlUtils.percentEncode(url))
            .append('&')
            .append(UrlUtils.percentEncode(parameterString))
    // The signing key is enc(consumerSecret)&enc(tokenSecret). An empty token secret still leaves
    // the "&", giving "secret&".
    val secString: String = String.format("%s&%s", UrlUtils.percentEncode(consumerSecret), UrlUtils.percentEncode(tokenSecret))

    // Get our signature
    return sha1(paramString.toString(), secString)
}

@Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
fun sha1(s: String, keyString: String): String {

    // HMAC-SHA1 keyed with the UTF-8 bytes of the key string.
    val key = SecretKeySpec(keyString.toByteArray(charset("UTF-8")), "HmacSHA1")
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(key)

    val bytes = mac.doFinal(s.toByteArray(charset("UTF-8")))

    // NO_WRAP prevents a line break inside the encoded value, which could not appear in a single
    // header value.
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}

fun getMimeType(file: File): String {
    // The type is looked up from the path's extension only. An unknown extension or a missing type
    // yields "".
    val extension: String? = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)

    return if (extension != null)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
    else
        ""
}

fun isImageFile(uri: Uri): Boolean {
    // The guess is based on the file name's extension, not on the file's bytes. For example, a
    // path ending in ".png" maps to "image/png", which returns true.
    val mimeType = URLConnection.guessContentTypeFromName(getRealPathFromURI(uri))

    return mimeType != null && mimeType.startsWith("image")
}

fun isVideoFile(uri: Uri): Boolean {
    // Same name-based check as isImageFile, but it accepts "video" types.
    val mimeType = URLConnection.guessContentTypeFromName(getRealPathFromURI(uri))
    return mimeType != null && mimeType.startsWith("video")
}

fun getUrlWithParams(url: String, params: Map<String, String?>): String {
    val builder = StringBuilder()
    builder.append(url)
    // "?" is always appended, and the final substring removes either the trailing "&" or, when
    // params is empty, the "?" itself. For example, ("u", {a: "1"}) gives "u?a=1", and ("u", {})
    // gives "u".
    builder.append("?")

    for (nextKey in params.keys)
        builder.append(URLEncoder.encode(nextKey, "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(params[nextKey], "UTF-8"))
            .append("&")

    return builder.substring(0, builder.length - 1)
}

/**
 * This will add sponsor tags to the post according to the mode of action associated with the
 * sponsor.
 */
fun String.addHashtags(sponsorNames: ArrayList<String>): String {
    val appends = StringBuilder()

    // Sponsors that are unknown or set to "neither" contribute "" and no extra space. For example,
    // "Hello" with sponsor X (hashtag "#x") and sponsor Y ("neither") builds appends as "#x ",
    // then "Hello #x ", which is trimmed to "Hello #x".
    for (next in sponsorNames) {
        val nextAppend = getSponsorAppend(getSponsorByName(next))
        appends.append(nextAppend)

        if (nextAppend != "")
            appends.append(" ")
    }

    val hashPost = StringBuilder().append(this)
    if (appends.isNotEmpty()) {
        hashPost.append(" ")
        hashPost.append(appends.toString())
    }

    // trim also strips leading or trailing whitespace from the original post text.
    return hashPost.toString().trim()
}

/**
 * This will get the text to append to the post based on the hashtag/mention/neither setting.
 */
fun getSponsorAppend(sponsor: Sponsor?): String {
    // postAction is matched exactly and case-sensitively. A mention returns twitterHandle exactly
    // as stored.
    return when {
        sponsor == null -> ""
        sponsor.postAction == "neither" -> ""
        sponsor.postAction == "hashtag" -> sponsor.hashtag
        sponsor.postAction == "mention" -> sponsor.twitterHandle
        else -> ""
    }
}

fun getSponsorByName(name: String): Sponsor? {
    // Returns the first entry with the name, while updateAllSponsorsByName and removeByName act on
    // the last one.
    return allSponsors?.filter { it.name == name }?.firstOrNull()
}

fun getSettingsFromSnapshot(snap: DataSnapshot): FirebaseUserSettings {
    // Each child key is mapped by hand. Unknown keys are ignored, and absent keys keep
    // FirebaseUserSettings' defaults. Booleans are read with toBoolean, so only text equal to
    // "true", ignoring case, gives true.
    val settings = FirebaseUserSettings()

    // The anonymous subclass keeps the generic list type at runtime so Firebase can deserialize
    // the list of ShareItem.
    val typeIndicator = object : GenericTypeIndicator<MutableList<ShareItem>>() {}

    for (singleSnap in snap.children) {
        val key = singleSnap.key
        val next = singleSnap.value

        if (key != null)
        when (key) {
            "name" -> settings.name = next.toString()
            "facebookUserId" -> settings.facebookUserId = next.toString()
            "pinHtml" -> settings.pinHtml = next.toString()
            "twitterToken" -> settings.twitterToken = next.toString()
            "twitterSecret" -> settings.twitterSecret = next.toString()
            "twitterProfileImageUrl" -> settings.twitterProfileImageUrl = next.toString()
            "twitterScreenName" -> settings.twitterScreenName = next.toString()
            "selectedFacebookPage" -> settings.selectedFacebookPage = singleSnap.getValue(FacebookPage::class.java)
            "shareItemList" -> settings.shareItemList = singleSnap.getValue(typeIndicator)!!
            "showFacebookMessage" -> settings.showFacebookMessage = next.toString().toBoolean()
            "showInstagramMessage" -> settings.showInstagramMessage = next.toString().toBoolean()
            "instagramToken" -> settings.instagramToken = next.toString()
            "instagramProfileUrl" -> settings.instagramProfileUrl = next.toString()
            "instagramUserName" -> settings.instagramUserName = next.toString()
            "haveLoadedSponsorsFromOldSite" -> settings.haveLoadedSponsorsFromOldSite = next.toString().toBoolean()
            "showExitPrompt" -> settings.showExitPrompt = next.toString().toBoolean()
            "mediaInformation" -> settings.mediaInformation = next.toString()
            "lastError" -> settings.lastError = next.toString()
            "appVersion" -> settings.appVersion = next.toString()
            "sponsorList" -> {
                val sponsorList: MutableList<Sponsor> = ArrayList()

                for (sponsorItem in singleSnap.children) {
                    var name: String? = null
                    var hashtag: String? = null
                    var url: String? = null
                    var twitterHandle: String? = null
                    var email: String? = null
                    var imageUrl: String? = null
                    var postAction: String? = null
                    // shouldSendEmail defaults to true when a custom sponsor has no such child.
                    var shouldSendEmail = true

                    for (sponsorSnap in sponsorItem.children) {
                        when (sponsorSnap.key) {
                            "name" -> name = sponsorSnap.value.toString()
                            "hashtag" -> hashtag = sponsorSnap.value.toString()
                            "url" -> url = sponsorSnap.value.toString()
                            "twitterHandle" -> twitterHandle = sponsorSnap.value.toString()
                            "email" -> email = sponsorSnap.value.toString()
                            "imageUrl" -> imageUrl = sponsorSnap.value.toString()
                            "postAction" -> postAction = sponsorSnap.value.toString()
                            "shouldSendEmail" -> shouldSendEmail = sponsorSnap.value.toString().toBoolean()
                        }
                    }

                    // An entry with an email child becomes a CustomSponsor; any other entry
                    // becomes a plain Sponsor. In both cases name, hashtag, url, twitterHandle,
                    // imageUrl and postAction must all be present, or the !! throws.
                    if (email == null)
                        sponsorList.add(Sponsor(name!!, hashtag!!, url!!, twitterHandle!!, imageUrl!!, postAction!!))
                    else {
                        val customSponsor = CustomSponsor(email, shouldSendEmail)
                        customSponsor.name = name!!
                        customSponsor.hashtag = hashtag!!
                        customSponsor.url = url!!
                        customSponsor.twitterHandle = twitterHandle!!
                        customSponsor.imageUrl = imageUrl!!
                        customSponsor.postAction = postAction!!

                        sponsorList.add(customSponsor)
                    }
                }

                settings.sponsorList = sponsorList
            }
        }
    }

    return settings
}

fun getThumbnailOrientation(uri: Uri): Int {
    // Reads EXIF from the file at the URI's path, returning ORIENTATION_NORMAL when the tag is
    // missing. The ExifInterface constructor throws an IOException if the file cannot be read.
    val exif = ExifInterface(getRealPathFromURI(uri))
    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)
}

/**
 * Is this url a video?
 */
fun isVideo(url: String): Boolean {
    // The decision rests only on the extension; an unknown extension gives "", which returns
    // false.
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""

    return type.contains("video")
}

/**
 * Calculate the user agent string
 *
 * @return the user agent string for ProChattrr
 */
fun getUserAgentString(): String {
    val sb = StringBuilder()
    // The format is ProChattrr_release/<app version>/Android/<manufacturer> <model>/<OS release>.
    sb.append("ProChattrr_")
            .append("release")
            .append("/")
            .append("3.3.2")
            .append("/")
            .append("Android")
            .append("/")
            .append(Build.MANUFACTURER)
            .append(" ")
            .append(Build.MODEL)
            .append("/")
            .append(Build.VERSION.RELEASE)

    Timber.d("UA is: %s", sb.toString())

    return sb.toString()
}

fun Uri.videoLength(context: Context): Long {
    val mmr = MediaMetadataRetriever()
    // The retriever is released in finally, even when setDataSource or the parse throws.
    val duration = try {
        mmr.setDataSource(context, this)
        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
    } finally {
        mmr.release()
    }

    // The metadata duration is in milliseconds, and integer division truncates it to whole
    // seconds, so 90500 ms returns 90.
    return duration / 1000
}
