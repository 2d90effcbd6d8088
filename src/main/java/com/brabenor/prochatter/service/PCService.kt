/*
 * Runs queued background jobs against the app server, the Facebook Graph API and the Twitter
 * upload and status endpoints, and reports back only through local broadcasts. onHandleWork picks
 * one path per intent action: whoAmI and login for identity, post for publishing, and
 * requestDelayedPostUpdate to ask the server to refresh a post from Facebook or Instagram. A post
 * is first created on the app server and its media uploaded there. It is then optionally shared to
 * the selected Facebook page and to Twitter, and the share links are written back with updatePost.
 * The globals userSettings, proChattrrUser and allSponsors are read and written here, and
 * logBuilder carries a text trace across the Facebook calls of one post.
 */
package com.brabenor.prochatter.service

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.AccessToken
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.BuildConfig
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.model.PostRequest
import com.brabenor.prochatter.model.PostResponse
import com.brabenor.prochatter.model.PostUpdate
import com.brabenor.prochatter.model.SocialMediaUpdateRequest
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.model.TwitterMediaUploadResponse
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.model.twitter
import com.brabenor.prochatter.util.addTwitterOAuth
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.getFormDataString
import com.brabenor.prochatter.util.getMimeType
import com.brabenor.prochatter.util.getPostDataString
import com.brabenor.prochatter.util.getRealPathFromURI
import com.brabenor.prochatter.util.getStringFromList
import com.brabenor.prochatter.util.getThumbnailOrientation
import com.brabenor.prochatter.util.getUrlWithParams
import com.brabenor.prochatter.util.isImageFile
import com.brabenor.prochatter.util.isVideoFile
import com.brabenor.prochatter.util.proChattrrUser
import com.brabenor.prochatter.util.saveBitmapToCache
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.getUserAgentString
import com.brabenor.prochatter.util.userFromJson
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.BOUNDARY
import com.brabenor.prochatter.util.CRLF
import com.brabenor.prochatter.util.FACEBOOK_GRAPH_VERSION
import com.brabenor.prochatter.util.FACEBOOK_POST_LINK
import com.brabenor.prochatter.util.FIREBASE_TOKEN
import com.brabenor.prochatter.util.GSON_DATE_FORMAT
import com.brabenor.prochatter.util.MINIMUM_TWITTER_MEDIA_CHUNK_SIZE
import com.brabenor.prochatter.util.PROCHATTRR_POST_ID_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_STATUS
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_SHARE_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_TEXT_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_STATUS_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA
import com.brabenor.prochatter.util.TWITTER_MEDIA_URL
import com.brabenor.prochatter.util.TWITTER_POST_LINK
import com.brabenor.prochatter.util.TWITTER_POST_URL
import com.brabenor.prochatter.util.TWO_HYPHENS
import com.brabenor.prochatter.util.WHO_AM_I
import com.twitter.sdk.android.core.internal.network.UrlUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Date
import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import timber.log.Timber

private const val PC_SERVICE_JOB_ID = 133

/**
 * Every network call in this class blocks until the reply arrives. This is allowed because
 * JobIntentService calls onHandleWork on a background thread, which also permits the Picasso get()
 * and Thread.sleep calls below.
 */
class PCService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val action = intent.action
        // The WHO_AM_I token is read without !!, so a missing extra reaches whoAmI as null. The
        // other actions require their extras.
        if (action == WHO_AM_I) {
            val token = intent.getStringExtra(FIREBASE_TOKEN)
            whoAmI(token)
        } else if (action == PROCHATTRR_SERVICE_ACTION_LOGIN) {
            val token = intent.getStringExtra(FIREBASE_TOKEN)!!
            login(token)
        } else if (action==PROCHATTRR_SERVICE_ACTION_POST) {
            // Each extra is read with !!, so a missing token, text, sponsor list, media list or
            // share list throws NullPointerException and the job ends without any POST broadcast.
            val token = intent.getStringExtra(FIREBASE_TOKEN)!!
            val text = intent.getStringExtra(PROCHATTRR_SERVICE_POST_TEXT_EXTRA)!!
            val sponsors = intent.getStringArrayListExtra(PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA)!!
            val multimedia = intent.getParcelableArrayListExtra<Uri>(PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA)!!
            val sharedTo = intent.getStringArrayListExtra(PROCHATTRR_SERVICE_POST_SHARE_EXTRA)!!

            this.post(token, text, sponsors, multimedia, sharedTo)
        } else if (action== PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST) {
            // A missing post id extra becomes -1, which is formatted into the update URL as is.
            // The creation time passed is the moment this job is handled.
            requestDelayedPostUpdate(intent.getStringExtra(FIREBASE_TOKEN)!!, intent.getLongExtra(
                PROCHATTRR_POST_ID_EXTRA, -1), Date(), "Facebook")
        } else if (action== PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST) {
            requestDelayedPostUpdate(intent.getStringExtra(FIREBASE_TOKEN)!!, intent.getLongExtra(
                PROCHATTRR_POST_ID_EXTRA, -1), Date(), "Instagram")
        }
        else {
            Timber.e("Invalid Action passed to PCService: %s", action)
        }
    }

    private fun post(
        token: String, comment: String, sponsors: List<String>, multimedia: List<Uri>,
        shareToSocialNetworks: List<String>
    ) {
        // The request carries the comment, the device user agent string and the chosen sponsor
        // names. It is logged as JSON before sending.
        val postRequest = PostRequest(comment, getUserAgentString(), sponsors)
        Timber.d("Post Request as Json: %s", Gson().toJson(postRequest))

        // createPost blocks until the app server answers. On failure none of the upload or sharing
        // steps run, and the outer else below broadcasts the failure message.
        val response: PostResponse = createPost(token, postRequest)
        var success = response.isSuccess
        var message = response.message
        Timber.d("Post Response: %s", response)
        if (success) {
            // The server id is parsed only after success. A non-numeric id would throw
            // NumberFormatException here and end the job without a broadcast.
            val id = response.id.toLong()
            val postUpdate = PostUpdate(id = id)

            val imageUrls = mutableListOf<String>()
            var videoUrl: String? = null
            // i is the position in multimedia. It is passed as count, so the first image is
            // uploaded as photo-0.jpg and reported as image 1 of multimedia.size.
            var i = 0
            // success is reassigned on every item, so the loop stops at the first failed upload
            // and replaces message. With an empty multimedia list the loop is skipped and success
            // stays true from createPost.
            for (uri in multimedia) {
                if (isImageFile(uri)) {
                    val url = uploadImage(token, uri, response.id, i, multimedia.size)
                    if (url == "Error") {
                        success = false
                    } else {
                        success = true
                        imageUrls.add(url)
                    }
                } else {
                    // Any URI that isImageFile rejects is treated as a video. If there are
                    // several, only the last uploaded video URL is kept in videoUrl.
                    val url = uploadVideo(token, uri, response.id)
                    success = url != "Error"
                    videoUrl = url
                }

                if (!success) {
                    message = "Error Uploading media to ProChattrr"
                    break
                }
                i++
            }

            // hasSharedPost decides later whether updatePost is called. It stays false when
            // neither Facebook nor Twitter is in the share list.
            var hasSharedPost = false
            // Facebook is tried only when every media upload succeeded and the share list contains
            // facebookPage.name.
            if (success && shareToSocialNetworks.contains(facebookPage.name)) {
                val sharingIntent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_STATUS
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA, String.format("Posting to Facebook Fan Page...", userSettings?.selectedFacebookPage?.name))
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(sharingIntent)

                // Clearing the trace here makes it cover only this share attempt. On failure the
                // whole trace is copied to userSettings.lastError and saved, then cleared again.
                logBuilder.clear()
                logBuilder.append("Starting to get Page access token.|")
                val pageToken = getPageAccessToken()
                logBuilder.append("About to post to facebook with Page access token|")
                // When a video URL exists, postToFacebook sends only the video and ignores
                // imageUrls. The returned id is the post id or link on success, and error text on
                // failure.
                val facebookPostResponse = postToFacebook(comment, pageToken, imageUrls, videoUrl)
                val responseMessage = facebookPostResponse.id
                success = facebookPostResponse.isSuccess
                if (!success) {
                    Timber.e("Failed posting to facebook fan page.")
                    Timber.e("Full error string: %s", logBuilder.toString())
                    userSettings?.lastError = logBuilder.toString()
                    Timber.d("2")
                    saveUserSettings()
                    logBuilder.clear()
                    message = responseMessage
                }

                // facebookFanUrl is set even on failure. It is not sent, because updatePost runs
                // only while success is still true.
                postUpdate.facebookFanUrl = responseMessage
                hasSharedPost = true
            }

            // Twitter needs success to be true, so a failed Facebook share skips Twitter entirely
            // and its error message is kept.
            if (success && shareToSocialNetworks.contains(twitter.name)) {
                // Collects Twitter media ids in the order of multimedia. postToTwitter joins them
                // into media_ids.
                val twitterMediaMap = mutableListOf<String>()
                var i = 0
                hasSharedPost = true
                for (uri in multimedia) {
                    if (isImageFile(uri)) {
                        // The status intent is built before the upload but broadcast only after
                        // the upload succeeds. Example: with two images the first broadcast reads
                        // "Uploading image 1 of 2 to Twitter...".
                        val twitterSharingIntent = Intent().apply {
                            action = PROCHATTRR_SERVICE_ACTION_STATUS
                            addCategory(Intent.CATEGORY_DEFAULT)
                            putExtra(
                                PROCHATTRR_SERVICE_STATUS_EXTRA, String.format(
                                    "Uploading image %d of %d to Twitter...", i + 1, imageUrls.size
                                )
                            )
                        }
                        // The local URI is uploaded again from the device rather than from the app
                        // server URL. uploadTwitterMedia runs INIT, APPEND and FINALIZE and
                        // returns the media id as id.
                        val mediaResponse = uploadTwitterMedia(uri, i)
                        success = mediaResponse.isSuccess
                        if (success) {
                            twitterMediaMap.add(mediaResponse.id)
                            LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(twitterSharingIntent)
                        } else {
                            message = mediaResponse.id
                            break
                        }
                    } else {
                        val twitterSharingIntent = Intent().apply {
                            action = PROCHATTRR_SERVICE_ACTION_STATUS
                            addCategory(Intent.CATEGORY_DEFAULT)
                            putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA, "Uploading video to twitter...")
                        }
                        val mediaResponse = uploadTwitterMedia(uri, i)
                        success = mediaResponse.isSuccess
                        if (success) {
                            twitterMediaMap.add(mediaResponse.id)
                            LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(twitterSharingIntent)
                        } else {
                            message = mediaResponse.id
                            break
                        }
                    }
                    i++
                }

                // The tweet is sent only if every media upload succeeded. With no media,
                // twitterMediaMap is empty and the tweet is text only.
                if (success) {
                    val twitterSharingIntent = Intent().apply {
                        action = PROCHATTRR_SERVICE_ACTION_STATUS
                        addCategory(Intent.CATEGORY_DEFAULT)
                        putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA, "Posting to Twitter...")
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(twitterSharingIntent)
                    // On success id is the tweet link, which goes into postUpdate.twitterUrl. On
                    // failure id holds the error text, which becomes the broadcast message.
                    val twitterPostResponse = postToTwitter(comment, twitterMediaMap)
                    success = twitterPostResponse.isSuccess
                    if (success) {
                        postUpdate.twitterUrl = twitterPostResponse.id
                    } else {
                        message = twitterPostResponse.id
                    }
                }
            }

            // This branch is also reached when no network was chosen. In that case updatePost is
            // skipped and only the success broadcast is sent.
            if (success) {
                if (hasSharedPost) {
                    // A failed update is only logged inside updatePost, so the broadcast below
                    // still reports success.
                    updatePost(token, postUpdate)
                }

                // The id extra is the server post id as text. For example, post 42 is sent as "42"
                // with a null message.
                val postResponse = PostResponse(success, postUpdate.id.toString(), null)
                val intent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_POST
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra(PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA, postResponse)
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            } else {
                // The id is empty and message is the text from the last failing step: a media
                // upload, Facebook or Twitter.
                val postResponse = PostResponse(false, "", message)
                val intent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_POST
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra(PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA, postResponse)
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        } else {
            // createPost failed. message is the server error body or the connection exception
            // text.
            val postResponse = PostResponse(false, "", message)
            val intent = Intent().apply {
                action = PROCHATTRR_SERVICE_ACTION_POST
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra(PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA, postResponse)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    /**
     * Holds a trace of the Facebook steps of the current post, with steps separated by "|". It
     * lives on the service instance, so it keeps its text between jobs until post() clears it.
     * getPageAccessToken and sendPhotoURLToFacebook append to it.
     */
    private val logBuilder = StringBuilder()

    /**
     * Asks the app server to pull fresh data for an already created post from Facebook or
     * Instagram, sending the platform token along. It sends no broadcast. Any postType other than
     * the two names returns after logging.
     */
    private fun requestDelayedPostUpdate(token: String, postId: Long, postCreatedAt: Date, postType: String) {
        // Subtracts one minute, 60,000 ms, from the creation time. For a time of 1,000,000 ms the
        // request carries 940,000 ms.
        val updatedAfterDate = Date(postCreatedAt.time - 60000)
        // socialMediaToken starts empty and is filled per platform below before the request is
        // serialized.
        val updateRequest = SocialMediaUpdateRequest("", token, updatedAfterDate)
        val url: URL
        when (postType) {
            "Instagram" -> {
                url = URL(String.format("%s%s/%d", "https://www.app-server.example/", "api/post/update/instagram", postId))
                // userSettings!! throws when no settings are loaded, so this path needs a stored
                // Instagram token.
                updateRequest.socialMediaToken = userSettings!!.instagramToken
            }
            "Facebook" -> {
                url = URL(String.format("%s%s%s/%d", "https://www.app-server.example/", "api/post/update/fb/", FACEBOOK_GRAPH_VERSION, postId))
                // getCurrentAccessToken returns null when no Facebook login is active, so this
                // call needs a logged-in Facebook SDK session.
                updateRequest.socialMediaToken = AccessToken.getCurrentAccessToken().token
            }
            else -> {
                Timber.e("Wrong type: %s", postType)
                return
            }
        }

        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doInput = true

        // Dates are written in GSON_DATE_FORMAT rather than Gson's default, so updatedAfterDate is
        // serialized in that fixed pattern.
        val gson = GsonBuilder()
            .setDateFormat(GSON_DATE_FORMAT)
            .create()

        connection.outputStream.write(
            gson.toJson(updateRequest).toByteArray(Charset.defaultCharset())
        )

        connection.outputStream.flush()
        connection.outputStream.close()
        // Only 202 counts as accepted. Any other code is logged and not retried, and the caller
        // learns nothing either way.
        if (connection.responseCode != 202) {
            Timber.e("Error requesting Facebook update (%d)", connection.responseCode)
        }
    }

    /**
     * Lists the Facebook pages the current user manages and returns the access_token of the page
     * whose id matches userSettings.selectedFacebookPage. Each step is written to Timber and to
     * logBuilder. The trace is stored in userSettings.lastError both when a token is found and
     * when none is.
     */
    private fun getPageAccessToken(): String {
        // Only a placeholder goes into the trace. The user token is never appended to logBuilder.
        logBuilder.append("User Access Token: [hidden]|")
        val location =
            String.format("https://graph.facebook.com/%s/me/accounts?access_token=%s", FACEBOOK_GRAPH_VERSION,
                AccessToken.getCurrentAccessToken().token)
        // The query holds the access token, so only the part before it is logged
        logBuilder.append(String.format("Location: %s|", location.substringBefore("?")))
        Timber.i("Location: %s", location.substringBefore("?"))
        val url = URL(location)
        val connection = url.openConnection() as HttpURLConnection
        // Reading responseCode sends the GET. A connection failure throws an IOException that
        // nothing in post() catches.
        if (connection.responseCode == 200) {
            // Success
            val writer = StringWriter()
            IOUtils.copy(connection.inputStream, writer, "UTF-8")
            Timber.i("Facebook Page Access Token response received (%d)", connection.responseCode)
            logBuilder.append(String.format("Facebook Page Access Token response received (%d)|", connection.responseCode))
            val json = JsonParser().parse(writer.toString())
            val dataArray: JsonArray = json.asJsonObject.getAsJsonArray("data")
            Timber.i("json[\"data\"].size = %d", dataArray.size())
            logBuilder.append(String.format("json[\"data\"].size = %d|", dataArray.size()))
            for (i in 0..dataArray.size()) {
                try {
                    val jsonObject: JsonObject = dataArray.get(i).asJsonObject
                    val id = jsonObject.get("id").asString
                    Timber.i("dataArray[%d].id = %s", i, id)
                    logBuilder.append(String.format("dataArray[%d].id = %s|", i, id))
                    // The page ids in the reply are strings, so the selected Long id is compared
                    // through toString, for example 123 as "123". selectedFacebookPage!! throws
                    // when no page is selected.
                    if (id == userSettings!!.selectedFacebookPage!!.id.toString()) {
                        Timber.i("Got token")
                        logBuilder.append("Got token|")
                        // The successful trace is also saved as lastError, so lastError shows the
                        // last run's steps, not only failures.
                        userSettings?.lastError = logBuilder.toString()
                        saveUserSettings()
                        return jsonObject.get("access_token").asString
                    }
                } catch (e: IndexOutOfBoundsException) {
                    userSettings?.lastError = logBuilder.toString()
                    saveUserSettings()
                }
            }
        } else {
            // Server returned an error
            val errorWriter: StringWriter = StringWriter()
            // On any non-200 status the error body itself becomes the method's result, and
            // postToFacebook uses it as pageToken.
            IOUtils.copy(connection.errorStream, errorWriter, "UTF-8")
            Timber.e("Error getting Page token: %s", errorWriter.toString())
            return errorWriter.toString()
        }
        Timber.e("Page id not found.")
        logBuilder.append("Page id not found.")
        userSettings?.lastError = logBuilder.toString()
        saveUserSettings()
        // Returned when no listed page matches. postToFacebook receives this text as pageToken as
        // well.
        return "page id not found."
    }

    /**
     * Sends one post to the selected Facebook page. A video URL takes priority over images.
     * Otherwise every image is first uploaded unpublished, and one feed post then attaches their
     * ids.
     */
    private fun postToFacebook(message: String, pageToken: String, imageUrls: List<String>?, videoURL: String?): PostResponse {
        // When shouldSendRequest is false, a fixed success is returned without any network call.
        if (!BuildConfig.shouldSendRequest) {
            return PostResponse(true, "23234", null)
        }
        else if (videoURL != null) {
            return  sendVideoURLToFacebook(pageToken, message, videoURL)
        }
        else {
            val imageIds = mutableListOf<String>()
            // The first failed photo is returned at once, so no feed post is made and photos
            // already uploaded stay unpublished.
            imageUrls?.forEach { url ->
                logBuilder.append("Posting photo with token|")
                val photoResponse = sendPhotoURLToFacebook(url, pageToken)
                if (photoResponse.isSuccess) {
                    imageIds.add(photoResponse.id)
                } else {
                    return photoResponse
                }
            }
            // With no images, imageIds is empty and the feed post carries only the message.
            return sendFeedToFacebook(pageToken, imageIds, message)
        }
    }

    /**
     * Asks the Graph video endpoint to fetch the video from videoURL with file_url, so no video
     * bytes are sent from the device. On success it returns a link to the post.
     */
    private fun sendVideoURLToFacebook(pageToken: String, message: String,
                                       videoURL: String): PostResponse {

        val location = String.format("https://graph-video.facebook.com/%s/%d/videos",
            FACEBOOK_GRAPH_VERSION, userSettings!!.selectedFacebookPage!!.id)
        Timber.i("Location: %s", location)
        // Only the description is URL-encoded. The page token and videoURL are placed in the body
        // as they are.
        val postString = String.format("access_token=%s&description=%s&file_url=%s", pageToken,
            URLEncoder.encode(message, "UTF-8"), videoURL)
        val url: URL = URL(location)

        val con = url.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doInput = true
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        con.setRequestProperty("charset", "utf-8")

        // Content-Length counts characters. It matches the bytes written only while postString is
        // all ASCII.
        con.setRequestProperty("Content-Length", "" + postString.length)

        val wr = DataOutputStream(con.outputStream)
        wr.write(postString.toByteArray())
        wr.flush()
        wr.close()

        Timber.i("Response code: %d", con.responseCode)

        return  if (con.responseCode == HttpURLConnection.HTTP_OK) {
            val writer = StringWriter()
            IOUtils.copy(con.inputStream, writer, "UTF-8")
            val json = JsonParser().parse(writer.toString())
            val id = json.asJsonObject["id"].asString

            // On success the id is put into the FACEBOOK_POST_LINK template in place of
            // ID_REPLACE. updatePost adds the facebook.com host only if this link does not already
            // start with it.
            val fbUrl = FACEBOOK_POST_LINK.replace("ID_REPLACE", id)
            PostResponse(true, fbUrl, null)
        } else {
            val writer = StringWriter()
            IOUtils.copy(con.errorStream, writer, "UTF-8")
            Timber.e("Error sending video url to facebook: %s", writer.toString())
            // The error text is returned in the id slot with success false, and post() shows it as
            // the broadcast message.
            val errMessage = "Error adding video for Facebook: ${writer.toString()}"
            PostResponse(false, errMessage, null)
        }
    }

    /**
     * Uploads one photo to the selected page by URL with published=false, so it does not appear on
     * its own. On success the returned photo id is later used as a media_fbid in
     * sendFeedToFacebook.
     */
    private fun sendPhotoURLToFacebook(imageURL: String, photoToken: String): PostResponse {

        val location = String.format("https://graph.facebook.com/%s/%d/photos",
            FACEBOOK_GRAPH_VERSION, userSettings!!.selectedFacebookPage!!.id)
        // imageURL is not URL-encoded, so it must already be valid inside a form body.
        val postString = String.format("access_token=%s&url=%s&published=false", photoToken,
            imageURL)
        val url: URL = URL(location)

        val con = url.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doInput = true
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        con.setRequestProperty("charset", "utf-8")

        con.setRequestProperty("Content-Length", "" + postString.length)

        val wr = DataOutputStream(con.outputStream)
        wr.write(postString.toByteArray())
        wr.flush()
        wr.close()

        Timber.i("Response code: %d", con.responseCode)

        return  if (con.responseCode == HttpURLConnection.HTTP_OK) {
            val writer = StringWriter()
            IOUtils.copy(con.inputStream, writer, "UTF-8")
            val json = JsonParser().parse(writer.toString())
            PostResponse(true, json.asJsonObject["id"].asString, null)
        } else {
            val writer = StringWriter()
            IOUtils.copy(con.errorStream, writer, "UTF-8")
            Timber.e("Error sending photo url to facebook: %s", writer.toString())
            // The photo error also goes into logBuilder, so it ends up in userSettings.lastError
            // when post() saves the trace.
            logBuilder.append(String.format("Error sending photo url to facebook: %s",
                writer.toString()))
            val errMessage = String.format("Error adding photo for Facebook: %s",
                writer.toString())
            PostResponse(false, errMessage, null)
        }
    }

    /**
     * Publishes the page feed post with the message and the ids of the unpublished photos
     * attached. On success it returns the new post id, which updatePost later turns into a
     * facebook.com link.
     */
    private fun sendFeedToFacebook(accessToken: String, photoResults: List<String>, message: String): PostResponse {
        val location = String.format("https://graph.facebook.com/%s/%d/feed",
            FACEBOOK_GRAPH_VERSION, userSettings!!.selectedFacebookPage!!.id)
        Timber.i("Location: %s", location)
        var postString = String.format("access_token=%s&message=%s", accessToken,
            URLEncoder.encode(message, "UTF-8"))
        // Each photo id is added as a JSON object per index. Example: ids 11 and 22 add
        // &attached_media[0]={"media_fbid":"11"}&attached_media[1]={"media_fbid":"22"}.
        photoResults.forEachIndexed { i, element ->
            postString += "&attached_media[" + i + "]={\"media_fbid\":\"" + element + "\"}"
        }
        try {
            val url: URL = URL(location)

            val con = url.openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.doInput = true
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.setRequestProperty("charset", "utf-8")

            // Unlike the video and photo calls, this Content-Length uses the byte count of the
            // body.
            con.setRequestProperty("Content-Length", "" + postString.toByteArray().size)

            val wr = DataOutputStream(con.outputStream)
            wr.write(postString.toByteArray())
            wr.flush()
            wr.close()

            Timber.i("Response code: %d", con.responseCode)

            return if (con.responseCode == HttpURLConnection.HTTP_OK) {
                val writer = StringWriter()
                IOUtils.copy(con.inputStream, writer, "UTF-8")
                val json = JsonParser().parse(writer.toString())
                PostResponse(true, json.asJsonObject["id"].asString, null)
            } else {
                val writer = StringWriter()
                IOUtils.copy(con.errorStream, writer, "UTF-8")
                Timber.e("Error sending feed to facebook: %s", writer.toString())
                val errMessage = String.format("Error sending feed Facebook: %s",
                    writer.toString())
                PostResponse(false, errMessage, null)
            }
        } catch (e: ProtocolException) {
            if (userSettings == null) {
                userSettings = FirebaseUserSettings()
            }
            Timber.d("6")
            saveUserSettings()
            val errMessage = String.format(
                "Error adding photo for Facebook: Setting Content-Length: %s (%d), for params: %s",
                postString.toByteArray().size.toString(), postString.length, postString)
            return PostResponse(false, errMessage, null)
        }
    }

    /**
     * Streams a local video file to the app server as multipart form data, together with the post
     * id. It returns the server's uri on 201 or the literal "Error". uri.path is used directly as
     * a file system path.
     */
    private fun uploadVideo(token: String, uri: Uri, postId: String): String {
        val fileName: String? = FilenameUtils.getName(uri.path)
        val file = File(uri.path!!)
        val fileLength = file.length()
        val requestHeaders = StringBuilder()

        requestHeaders.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, CRLF))
        val contentDisposition = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", "video", fileName,
            CRLF)
        requestHeaders.append(contentDisposition)

        requestHeaders.append("Content-Type: ")
        // The MIME type comes from the file extension. An unknown extension yields null, which
        // append writes as the text "null".
        requestHeaders.append(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            FilenameUtils.getExtension(uri.path)))
        requestHeaders.append(CRLF)
        requestHeaders.append(CRLF)

        val requestFooters = StringBuilder()
        requestFooters.append(CRLF)
        requestFooters.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, CRLF))
        requestFooters.append(String.format("Content-Disposition: form-data; name=\"pid\"%s", CRLF))
        requestFooters.append(CRLF)
        requestFooters.append(postId)
        requestFooters.append(CRLF)
        requestFooters.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, TWO_HYPHENS))

        val postUrl = String.format("%s%s%s", "https://www.app-server.example/", "api/video/postVideo/", token)
        val url = URL(postUrl)

        Timber.d("Posting video: %s", url.toString())
        val con = url.openConnection() as HttpURLConnection
        con.useCaches = false
        con.doOutput = true
        con.requestMethod = "POST"
        // Fixed-length streaming requires the bytes written to equal this sum exactly, or
        // HttpURLConnection throws. String.length can be used because writeBytes writes one byte
        // per char. Example: 180 header chars, 1,000,000 file bytes and 90 footer chars give
        // 1,000,270.
        con.setFixedLengthStreamingMode(requestHeaders.length +
                file.length() + requestFooters.length)
        con.setRequestProperty("Connection", "Keep-Alive")
        con.setRequestProperty("Cache-Control", "no-cache")
        con.setRequestProperty("Content-Length",
            "" + (requestHeaders.length + file.length() +  requestFooters.length))
        con.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s",
            BOUNDARY))

        // Send our fields.
        val request = DataOutputStream(con.outputStream)
        request.writeBytes(requestHeaders.toString())
        // Write the actual file contents
        val fileInputStream = FileInputStream(file)
        var bytesRead = 0
        // The file is copied in 64 KiB pieces, and one progress broadcast is sent per piece.
        val chunkSize = 1024 * 64
        val chunk = ByteArray(chunkSize)
        var totalBytesRead: Long = 0
        // The loop ends when read returns -1. A read of zero bytes writes nothing and sends no
        // broadcast.
        while (bytesRead != -1) {
            bytesRead = fileInputStream.read(chunk)

            if (bytesRead > 0) {
                totalBytesRead += bytesRead
                request.write(chunk, 0, bytesRead)
                val sharingIntent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_STATUS
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                // This is a fraction of the file. Example: after the first 65,536 bytes of a
                // 1,048,576-byte file it is 0.0625, sent as 6.25 and shown as "Uploading
                // video...(6%)".
                val percentComplete = (totalBytesRead/fileLength.toFloat())
                sharingIntent.putExtra(PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA, percentComplete * 100)
                sharingIntent.putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA, String.format("Uploading video...(%.0f%%)",
                    percentComplete * 100))
                LocalBroadcastManager.getInstance(this).sendBroadcast(sharingIntent)
            }
        }

        // Feed files closing
        request.writeBytes(requestFooters.toString())

        // Flush data and close stream
        request.flush()
        request.close()
        fileInputStream.close()

        // Reading the input stream waits for the server's reply. Only 201 with a JSON "uri" field
        // counts as success.
        try {
            // Send POST request
            val responseStream = BufferedInputStream(con.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            return if (con.responseCode == HttpURLConnection.HTTP_CREATED) {
                val jsonObject = Gson().fromJson(response, JsonObject::class.java)
                jsonObject.get("uri").asString
            } else { // error
                Timber.e("Error uploading video:  %s (%d)", con.responseMessage, con.responseCode)
                "Error"
            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = con.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
            }

            return "Error"

        }
    }

    /**
     * Downscales and rotates one image, saves it to the cache, and streams it to the app server as
     * multipart form data with the post id. It returns the server's uri on 201 or "Error". count
     * and total only feed the progress text and file name.
     */
    private fun uploadImage(token: String, uri: Uri, postId: String, count: Int, total: Int): String {
        val uploadUrl = "https://www.app-server.example/" + "api/images/postPicture/" + token

        // Picasso get() loads synchronously and refuses the main thread. The image is scaled to
        // fit within 1200 by 1200 keeping its aspect ratio and is never enlarged, so 4000 by 3000
        // becomes 1200 by 900.
        val data = Picasso.get().load(uri).resize(1200, 1200).centerInside().onlyScaleDown().get()

        // Orientation values are EXIF orientation codes
        val rotation = getThumbnailOrientation(uri)
        val matrix = Matrix()
        // Any code not listed leaves the matrix as identity, so the bitmap is copied unrotated.
        // With code 6, a 1200 by 900 bitmap becomes 900 by 1200.
        when (rotation) {
            6 -> matrix.postRotate(90f)
            3 -> matrix.postRotate(180f)
            8 -> matrix.postRotate(270f)
            1, -1 -> matrix.postRotate(0f)
        }

        val rotatedBitmap = Bitmap.createBitmap(data, 0, 0, data.width,
            data.height, matrix, true)
        val file = saveBitmapToCache(rotatedBitmap, count, this)

        // This name is only the form filename sent to the server. For example, the first image is
        // photo-0.jpg.
        val filename = String.format("photo-%d.jpg", count)
        val fileLength: Long = file.length()

        val requestHeaders = StringBuilder()
        requestHeaders.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, CRLF))
        requestHeaders.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
            "image", filename, CRLF))

        requestHeaders.append("Content-Type: ")
        // Content-Type is taken from the source URI's extension, not from the cached file that is
        // actually sent.
        requestHeaders.append(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            FilenameUtils.getExtension(uri.path)))
        requestHeaders.append(CRLF)
        requestHeaders.append(CRLF)

        val requestFooters = StringBuilder()
        requestFooters.append(CRLF)
        requestFooters.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, CRLF))
        requestFooters.append(String.format("Content-Disposition: form-data; name=\"pid\"%s", CRLF))
        requestFooters.append(CRLF)
        requestFooters.append(postId)
        requestFooters.append(CRLF)
        requestFooters.append(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, TWO_HYPHENS))

        val url = URL(uploadUrl)
        val con = url.openConnection() as HttpURLConnection
        con.useCaches = false
        con.doOutput = true
        con.requestMethod = "POST"
        // Same fixed-length rule as the video upload. The header and footer character counts equal
        // their byte counts because writeBytes writes one byte per char.
        con.setFixedLengthStreamingMode(requestHeaders.length +
                fileLength + requestFooters.length)
        con.setRequestProperty("Connection", "Keep-Alive")
        con.setRequestProperty("Cache-Control", "no-cache")
        con.setRequestProperty("Content-Length",
            "" + (requestHeaders.length + fileLength + requestFooters.length))
        con.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s",
            BOUNDARY))

        // Send our fields.
        val request = DataOutputStream(con.outputStream)
        request.writeBytes(requestHeaders.toString())
        // Write the actual file contents
        val fileInputStream = FileInputStream(file)
        var bytesRead = 0
        val chunkSize = 1024 * 64
        val chunk = ByteArray(chunkSize)
        var totalBytesRead: Long = 0
        while (bytesRead != -1) {
            bytesRead = fileInputStream.read(chunk)

            if (bytesRead > 0) {
                totalBytesRead += bytesRead
                request.write(chunk, 0, bytesRead)
                val sharingIntent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_STATUS
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                // Example: the second image of three, half sent, gives "Uploading image...2 of 3
                // (50%)" and 50.0 in the video status extra.
                val percentComplete = (totalBytesRead/fileLength.toFloat())
                sharingIntent.putExtra(PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA, percentComplete * 100)
                sharingIntent.putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA,
                    String.format("Uploading image...%d of %d (%.0f%%)", count + 1, total,
                        percentComplete * 100))
                LocalBroadcastManager.getInstance(this).sendBroadcast(sharingIntent)
            }
        }

        // Feed files closing
        request.writeBytes(requestFooters.toString())

        // Flush data and close stream
        request.flush()
        request.close()
        fileInputStream.close()

        try {
            // Send POST request
            val responseStream = BufferedInputStream(con.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            // As with video, only 201 with a JSON "uri" field is a success. Any other status
            // returns "Error".
            return if (con.responseCode == HttpURLConnection.HTTP_CREATED) {
                val jsonObject = Gson().fromJson(response, JsonObject::class.java)
                jsonObject.get("uri").asString
            } else { // error
                Timber.e("Error uploading file:  %s (%d)", con.responseMessage, con.responseCode)
                "Error"
            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = con.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
            }

            return "Error"
        }
    }

    private fun updatePost(token: String, postUpdate: PostUpdate) {
        if (postUpdate.facebookFanUrl != null &&
            !postUpdate.facebookFanUrl!!.startsWith("https://www.facebook.com") ) {
            val fullURL = String.format("https://www.facebook.com/%s", postUpdate.facebookFanUrl)
            postUpdate.facebookFanUrl = fullURL
        }
        if (postUpdate.facebookFanUrl != null &&
            !postUpdate.facebookFanUrl!!.startsWith("https://www.facebook.com") ) {
            val fullURL = String.format("https://www.facebook.com/%s", postUpdate.facebookFanUrl)
            postUpdate.facebookFanUrl = fullURL
        }
        // Builds base, path, post id and token with slashes between them. For post 42 the path
        // ends api/post/update/42/ followed by the token.
        val location = String.format("%s%s/%s/%s", "https://www.app-server.example/",
            "api/post/update", postUpdate.id, token)
        Timber.i("Update url: %s", location)
        Timber.i("postUpdate: %s", postUpdate)
        val url: URL = URL(location)

        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doInput = true

        // Gson leaves out null fields by default, so a network that was not shared, with its URL
        // still null, is not sent.
        connection.outputStream.write(Gson().toJson(postUpdate).toByteArray(Charset.defaultCharset()))

        connection.outputStream.flush()
        connection.outputStream.close()
        // Only 202 counts as success, and failure is only logged. post() still broadcasts success
        // afterwards.
        if (connection.responseCode != 202) {
            Timber.e("Post NOT updated: %d", connection.responseCode)
        }

    }

    /**
     * Creates the post on the app server from the JSON request. On 201 it returns the new id from
     * the "nid" field. Otherwise it returns the error body or connection message with success
     * false.
     */
    private fun createPost(token: String, postRequest: PostRequest): PostResponse {
        try {
            val url: URL = URL("https://www.app-server.example/" + "api/post/" + token)
            Timber.d("URL: %s", url.toString())
            Timber.d("postRequest: %s", postRequest)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doInput = true

            connection.outputStream.write(Gson().toJson(postRequest).toByteArray(Charset.defaultCharset()))

            connection.outputStream.flush()
            connection.outputStream.close()

            // Reading responseCode sends the request. Only 201 is treated as created.
            if (connection.responseCode == HttpURLConnection.HTTP_CREATED) { // success
                val writer = StringWriter()
                IOUtils.copy(connection.inputStream, writer, "UTF-8")
                Timber.d("Post Response: (%d) %s", connection.responseCode, writer.toString())
                val type = object : TypeToken<Map<String, String>>() {}.type
                // The reply is parsed as a flat map of strings, so every value in the reply object
                // must be readable as a string.
                val result: Map<String, String> = Gson().fromJson(writer.toString(), type)

                // getValue throws NoSuchElementException when the reply has no "nid" key.
                return PostResponse(true, result.getValue("nid"), null)
            } else { // error
                val writer = StringWriter()
                IOUtils.copy(connection.errorStream, writer, "UTF-8")
                Timber.e("Error Posting: (%d) %s", connection.responseCode, writer.toString())

                // The id is empty and the server's error body becomes the message shown to the
                // user.
                return PostResponse(false, "", writer.toString())
            }
        } catch (connectException: ConnectException) {
            connectException.printStackTrace()
            return PostResponse(false, "-1", connectException.localizedMessage)
        }
    }

    /**
     * Fetches the app user for the Firebase token, stores it in proChattrrUser and loads sponsors.
     * Each path ends in one LOGIN broadcast with a message extra, and the response code extra is
     * added once the status has been read.
     */
    private fun login(idToken: String) {
        val intent = Intent().apply {
            action = PROCHATTRR_SERVICE_ACTION_LOGIN
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val location = String.format("%sapi/user/get/%s", "https://www.app-server.example/", idToken)
        val url: URL = URL(location)
        Timber.d("URL: %s", url.toString())
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the GET. The code is attached before the body is read, so
            // receivers get it even when reading the body fails below.
            intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA, connection.responseCode)
            val writer = StringWriter()
            // For error statuses getInputStream throws, and the catch blocks below set the message
            // instead. The else branch covers non-200 codes whose body can still be read.
            IOUtils.copy(connection.inputStream, writer, "UTF-8")
            Timber.d("User Get Response: %s", writer.toString())
            connection.inputStream.close()
            if (connection.responseCode == HttpURLConnection.HTTP_OK) { // success
                // The user is parsed and sponsors are loaded before the broadcast, so a LOGIN
                // receiver can read both globals right away.
                proChattrrUser = userFromJson(writer.toString())
                loadSponsors(idToken)
                intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA, "SUCCESS")
            }
            else { // error
                Timber.e("Error logging in:  %s (%d)", connection.responseMessage, connection.responseCode)
                intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA, writer.toString())
            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = connection.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
                intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA, writer.toString())
            }
            errorStream?.close()
        } catch (e: ConnectException) {
            e.printStackTrace()
            intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA, "Login failed.")
        } catch (e: Exception) {
            e.printStackTrace()
            intent.putExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA, "Login failed.")
        }
        // Every branch, including each catch, reaches this broadcast, so a caller waiting for
        // LOGIN is not left waiting.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Loads the sponsor list for the token into allSponsors, sorted by name. A non-200 status or
     * any exception leaves an empty list. A FileNotFoundException while reading the body only logs
     * and leaves allSponsors as it was.
     */
    private fun loadSponsors(idToken:String) {
        val location = String.format("%s%s%s", "https://www.app-server.example/", "api/pt/list/", idToken)
        Timber.i("Sponsor Url: %s", location)
        val url: URL = URL(location)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    val responseStream = BufferedInputStream(connection.inputStream)

                    val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                    val stringWriter = StringWriter()
                    responseStreamReader.copyTo(stringWriter)
                    val sponsors = stringWriter.toString()
                    responseStreamReader.close()
                    responseStream.close()
                    Timber.i("Sponsors: %s", sponsors)

                    //Use this for an Array of Sponsor
                    val sponsorList = object : TypeToken<MutableList<Sponsor>>() {}.type
                    // Gson returns null for an empty body. The !! below then throws, the outer
                    // catch handles it, and the list becomes empty.
                    allSponsors = Gson().fromJson(sponsors, sponsorList)
                    allSponsors!!.sortWith(compareBy<Sponsor> { it.name })
                } catch (e: FileNotFoundException) {
                    val errorStream: InputStream? = connection.errorStream
                    errorStream?.let {
                        val writer = StringWriter()
                        IOUtils.copy(errorStream, writer, "UTF-8")
                        Timber.e("Error Stream: %s", writer.toString())
                    }
                }
            }
            else {
                allSponsors = mutableListOf()
                Timber.e("Error getting sponsors: %d", connection.responseCode)
            }
        } catch (e: Exception) {
            Timber.e("Error getting sponsors, setting to empty")
            allSponsors = mutableListOf()
        }
    }

    /**
     * Sends the token to the whoAmI endpoint and only logs the reply. No state changes and no
     * broadcast is sent.
     */
    private fun whoAmI(idToken: String?) {
        Timber.d("Got ID Token")
        val location = String.format("%slogin/whoAmI/%s", "https://www.app-server.example/", idToken)
        val url: URL = URL(location)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {

            try {
                val responseStream = BufferedInputStream(connection.inputStream)

                val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                val stringWriter = StringWriter()
                responseStreamReader.copyTo(stringWriter)
                val response = stringWriter.toString()
                Timber.d("Whoami Response: %s", response)
                responseStreamReader.close()
                responseStream.close()
            } catch (e: FileNotFoundException) {
                val errorStream: InputStream? = connection.errorStream
                errorStream?.let {
                    val writer = StringWriter()
                    IOUtils.copy(errorStream, writer, "UTF-8")
                    Timber.e("Error Stream: %s", writer.toString())
                }
            }
        }
        else {
            Timber.e("Error getting Id Token")
        }

    }

    /**
     * Uploads one local image or video to Twitter in chunks and returns the INIT response, whose
     * id is the Twitter media id. Any failing INIT, APPEND or FINALIZE response is returned as is
     * with its error text in id.
     */
    private fun uploadTwitterMedia(media: Uri, count: Int): PostResponse {
        val mediaFile =
            if (isImageFile(media)) {
                // Images are downscaled again here but not rotated, unlike uploadImage. The cached
                // copy is then opened by the name photo-<count>.jpg under cacheDir.
                val bitmap = Picasso.get().load(media).resize(1200, 1200).centerInside().onlyScaleDown().get()
                saveBitmapToCache(bitmap, count, this)
                val fileName = String.format("photo-%d.jpg", count)
                File(cacheDir, fileName)
            }
            else {
                // Videos are read from the path that getRealPathFromURI resolves from the URI.
                File(getRealPathFromURI(media))
            }
        // INIT must come first, because APPEND and FINALIZE both need the media id it returns.
        val initUploadResponse = initializeTwitterMediaUpload(mediaFile)
        if (!initUploadResponse.isSuccess) {
            return initUploadResponse
        }
        val minimumChunkSize = MINIMUM_TWITTER_MEDIA_CHUNK_SIZE.toInt()
        val fileLength = mediaFile.length()
        var start = 0
        // The chunk size is one hundredth of the file, but never below minimumChunkSize (102,400
        // bytes). Example: a 5,000,000-byte file gives 50,000, which is raised to 102,400, so
        // there are 49 APPEND calls. A 50,000,000-byte file gives 500,000 per chunk and 100 calls.
        val chunkSize = (fileLength / 100)
        var segment = 0
        // start advances by the byte count each chunk call reports, and segment numbers the calls
        // from 0. Example: a 250,000-byte file with 102,400-byte chunks sends 102,400, 102,400 and
        // 45,200 bytes, and the loop ends at 250,000.
        while (start < fileLength) {
            val chunkResponse = uploadTwitterMediaChunk(mediaFile, initUploadResponse.id, segment,
                if (chunkSize < minimumChunkSize) minimumChunkSize else chunkSize.toInt())
            if (!chunkResponse.isSuccess) {
                return chunkResponse
            }
            start += chunkResponse.id.toInt()

            // Progress is broadcast only for videos. Image chunks upload without status updates.
            if (isVideoFile(media)) {
                val uploadStatusIntent = Intent().apply {
                    action = PROCHATTRR_SERVICE_ACTION_STATUS
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                // Example: after 204,800 of 250,000 bytes this is 0.8192, shown as "Uploading
                // video to Twitter...82%".
                val percentComplete = (start.toFloat()/fileLength)
                uploadStatusIntent.putExtra(PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA, percentComplete * 100)
                uploadStatusIntent.putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA,
                    String.format("Uploading video to Twitter...%.0f%%",
                        percentComplete * 100))
                LocalBroadcastManager.getInstance(this).sendBroadcast(uploadStatusIntent)
            }

            Timber.i("Uploaded Chunk %d.  %d of %d bytes for Media ID: %s", segment + 1, start, fileLength, initUploadResponse)
            segment++
        }
        // FINALIZE can block while Twitter processes a video, because it sleeps and polls STATUS
        // before returning.
        val finalizeResponse = finalizeTwitterMediaUpload(initUploadResponse.id)
        if (!finalizeResponse.isSuccess) {
            return finalizeResponse
        }
        // The INIT response is returned on success because its id is the media id that the tweet
        // needs.
        return initUploadResponse
    }

    /**
     * Starts a chunked Twitter upload by sending the file size and MIME type, signed with OAuth
     * 1.0a. On a 2xx reply it returns media_id_string as id.
     */
    private fun initializeTwitterMediaUpload(mediaFile: File): PostResponse {
        if (!BuildConfig.shouldSendRequest) {
            return PostResponse(true, "093480", null)
        }
        val location = TWITTER_MEDIA_URL
        val url: URL = URL(location)
        var connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // A TreeMap keeps the keys sorted. It is also why the casts to SortedMap below succeed.
        val params: MutableMap<String, String> = TreeMap()
        params["command"] = "INIT"
        params["total_bytes"] = "${mediaFile.length()}"
        params["media_type"] = getMimeType(mediaFile)
        // media_category is set only for image or video MIME types. Any other type is sent without
        // it.
        if (params["media_type"]!!.startsWith("image")) {
            params["media_category"] = "tweet_image"

        }
        if (params["media_type"]!!.startsWith("video")) {
            params["media_category"] = "tweet_video"
        }

        var oauthParams: MutableMap<String, String> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        oauthParams["oauth_nonce"] = UUID.randomUUID().toString()
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        // The OAuth timestamp is in whole seconds, so 1,700,000,123,456 ms becomes 1,700,000,123.
        oauthParams["oauth_timestamp"] = "${System.currentTimeMillis()/1000}"
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = userSettings!!.twitterToken
        // The form body parameters are passed along with the OAuth values, so the signature covers
        // them. The returned connection is the one used from here on.
        connection = addTwitterOAuth(connection, oauthParams as SortedMap<String, String?>,
            params as SortedMap<String, String?>,
            getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET), userSettings!!.twitterSecret)

        val wr = BufferedOutputStream(connection.outputStream)

        val postWriter = BufferedWriter(
            OutputStreamWriter(wr, "UTF-8"))
        // The body is the same params as form-urlencoded text, matching the content type and the
        // signed values.
        postWriter.write(getPostDataString(params))

        postWriter.flush()
        postWriter.close()
        wr.close()

        Timber.i("Response code: %d", connection.responseCode)
        Timber.i("Response message: %s", connection.responseMessage)
        try {
            val responseStream = BufferedInputStream(connection.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            responseStream.close()
            // Any 2xx is success here. The JSON media_id_string becomes the id.
            return if (connection.responseCode > 199 && connection.responseCode < 300) {
                Timber.i("Twitter media INIT response: %s", response)
                val uploadResponse = Gson().fromJson<TwitterMediaUploadResponse>(response, TwitterMediaUploadResponse::class.java)
                PostResponse(true, uploadResponse.mediaIdString, null)
            } else {
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorStreamReader =
                        BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    val errorWriter = StringWriter()
                    errorStreamReader.copyTo(errorWriter)
                    val errorResponse = errorWriter.toString()
                    Timber.e("Error Stream: %s", errorResponse)
                    val message = String.format("Initialize: (%d) %s", connection.responseCode, errorResponse)
                    PostResponse(false, message, null)
                } else {
                    val message = String.format("TW INIT MEDIA: %d", connection.responseCode)
                    PostResponse(false, message, null)
                }

            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = connection.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
                val message = String.format("Initialize FNFE: (%d) %s", connection.responseCode, writer.toString())
                return PostResponse(false, message, null)
            }
            val message = String.format("Error during initialize: %d", connection.responseCode)
            return PostResponse(false, message, null)
        }
    }

    /**
     * Sends one APPEND segment: the bytes from chunkSize times segment up to chunkSize bytes,
     * Base64-encoded in a multipart field. On a 2xx reply it returns the byte count read as id.
     */
    private fun uploadTwitterMediaChunk(mediaFile: File, mediaId: String, segment: Int, chunkSize: Int): PostResponse {
        if (!BuildConfig.shouldSendRequest) {
            return PostResponse(true, "9483", null)
        }
        val location = TWITTER_MEDIA_URL
        val url: URL = URL(location)
        var connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"
        val contentType = String.format("multipart/form-data;boundary=%s", BOUNDARY)
        connection.setRequestProperty("Content-Type", contentType)

        val params: MutableMap<String, String> = TreeMap()
        params["command"] = "APPEND"
        params["media_id"] = mediaId
        params["segment_index"] = "$segment"
        val mediaFileInputStream = FileInputStream(mediaFile)
        // A new buffer of chunkSize bytes is allocated for each segment.
        val buffer = ByteArray(chunkSize)

        // Example: segment 2 with a chunk size of 102,400 skips 204,800 bytes and reads the third
        // chunk.
        mediaFileInputStream.skip((chunkSize * segment).toLong())
        val bytesRead = mediaFileInputStream.read(buffer)
        // A short final read is trimmed so no stale zero bytes are encoded. A full read uses the
        // buffer as is.
        val byteArray = if (bytesRead < buffer.size) buffer.copyOfRange(0, bytesRead) else buffer

        // Base64.DEFAULT wraps lines and ends with a newline. The hash below is taken over this
        // exact text.
        params["media_data"] = Base64.encodeToString(byteArray, Base64.DEFAULT)
        // oauth_body_hash is the Base64 SHA-1 of the multipart text. The body written below is
        // built by a second call with the same arguments, so the hash holds while
        // getFormDataString returns the same text for them.
        val md: MessageDigest = MessageDigest.getInstance("SHA1")
        md.reset()
        val postData = getFormDataString(params, mediaFile.name)
        val output: ByteArray = md.digest(postData.toByteArray(Charset.forName("UTF-8")))
        val base64Sha1: String = Base64.encodeToString(output, Base64.DEFAULT)

        val oauthParams: MutableMap<String, String> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        oauthParams["oauth_nonce"] = UUID.randomUUID().toString()
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        oauthParams["oauth_timestamp"] = "${System.currentTimeMillis() / 1000}"
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = userSettings!!.twitterToken
        oauthParams["oauth_body_hash"] = UrlUtils.percentEncode(base64Sha1)

        // An empty parameter map is passed because the fields of a multipart body are not part of
        // the OAuth signature base. The signed body hash binds them instead.
        connection = addTwitterOAuth(connection, oauthParams as SortedMap<String, String?>, TreeMap<String, String?>(),
            getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET), userSettings!!.twitterSecret)

        val wr = BufferedOutputStream(connection.outputStream)

        val postWriter = BufferedWriter(
            OutputStreamWriter(wr, "UTF-8"))
        postWriter.write(getFormDataString(params, mediaFile.name))

        postWriter.flush()
        postWriter.close()
        wr.close()

        Timber.i("Response code: %d", connection.responseCode)
        Timber.i("Response message: %s", connection.responseMessage)

        try {
            val responseStream = BufferedInputStream(connection.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            responseStreamReader.close()
            responseStream.close()


            return if (connection.responseCode > 199 && connection.responseCode < 300) {
                // The id carries bytesRead as text, which uploadTwitterMedia adds to start.
                PostResponse(true, "$bytesRead", null)

            } else {
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorStreamReader =
                        BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    val errorWriter = StringWriter()
                    errorStreamReader.copyTo(errorWriter)
                    val errorResponse = errorWriter.toString()
                    Timber.e("Error Stream: %s", errorResponse)
                    val message = String.format("Upload Chunk: (%d) %s", connection.responseCode,
                        errorResponse)
                    PostResponse(false, message, null)
                } else {
                    PostResponse(false, String.format("TW SEND CHUNK ERROR: %d", connection.responseCode), null)
                }
            }
        } catch (e: FileNotFoundException) {
            val errorStream = connection.errorStream
            return if (errorStream != null) {
                val errorStreamReader =
                    BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                val errorWriter = StringWriter()
                errorStreamReader.copyTo(errorWriter)
                val errorResponse = errorWriter.toString()
                Timber.e("Error Stream: %s", errorResponse)
                val message =
                    String.format("Upload Chunk FNFE: (%d) %s", connection.responseCode,
                        errorResponse)
                PostResponse(false, message, null)
            } else {
                PostResponse(false, "TW SEND CHUNK FNFE", null)
            }
        }
    }

    /**
     * Completes a chunked upload. A reply with no processing_info, or with state "success", counts
     * as done. A pending or in_progress state waits and polls STATUS, and any other state fails
     * with the reply text.
     */
    private fun finalizeTwitterMediaUpload(mediaId: String): PostResponse {
        if (!BuildConfig.shouldSendRequest) {
            return PostResponse(true, "", null)
        }
        val location = TWITTER_MEDIA_URL
        val url: URL = URL(location)
        var connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        val params: MutableMap<String, String> = TreeMap()
        params["command"] = "FINALIZE"
        params["media_id"] = mediaId

        var oauthParams: MutableMap<String, String> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        oauthParams["oauth_nonce"] = UUID.randomUUID().toString()
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        oauthParams["oauth_timestamp"] = "${System.currentTimeMillis() / 1000}"
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = userSettings!!.twitterToken
        connection = addTwitterOAuth(connection, oauthParams as SortedMap<String, String?>,
            params as SortedMap<String, String?>,
            getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET), userSettings!!.twitterSecret)

        val wr = BufferedOutputStream(connection.outputStream)

        val postWriter = BufferedWriter(
            OutputStreamWriter(wr, "UTF-8"))
        postWriter.write(getPostDataString(params))

        postWriter.flush()
        postWriter.close()
        wr.close()

        Timber.i("Response code: %d", connection.responseCode)
        Timber.i("Response message: %s", connection.responseMessage)
        try {
            val responseStream = BufferedInputStream(connection.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            responseStream.close()
            return if (connection.responseCode > 199 && connection.responseCode < 300) {
                val uploadResponse = Gson().fromJson<TwitterMediaUploadResponse>(response, TwitterMediaUploadResponse::class.java)
                Timber.i("Twitter Media Finalize response: %s", response)
                if (uploadResponse.processingInfo != null) {
                    Timber.i("Need to wait for processing")
                    if (uploadResponse.processingInfo.state == "pending" || uploadResponse.processingInfo.state == "in_progress") {
                        Timber.i("Status is: %s", uploadResponse.processingInfo.state)
                        val uploadStatusIntent = Intent().apply {
                            action = PROCHATTRR_SERVICE_ACTION_STATUS
                            addCategory(Intent.CATEGORY_DEFAULT)
                        }
                        uploadStatusIntent.putExtra(PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA, 0F)
                        uploadStatusIntent.putExtra(PROCHATTRR_SERVICE_STATUS_EXTRA,
                            String.format("Twitter is processing the video."))
                        LocalBroadcastManager.getInstance(this).sendBroadcast(uploadStatusIntent)

                        // This call is the last expression of the branch, so its result becomes
                        // the method's return value, and the caller waits for processing to
                        // finish.
                        sleepAndCheckStatus(mediaId, uploadResponse.processingInfo.checkAfterSecs)
                    }
                    else if (uploadResponse.processingInfo.state == "success") {
                        PostResponse(true, "", null)
                    }
                    else {
                        PostResponse(false, String.format("TW Finalize failed: %s", response), null)
                    }
                } else {
                    // Without processing_info, Twitter needs no further processing and the media
                    // can be used at once.
                    PostResponse(true, "", null)
                }
            } else {
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorStreamReader =
                        BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    val errorWriter = StringWriter()
                    errorStreamReader.copyTo(errorWriter)
                    val errorResponse = errorWriter.toString()
                    Timber.e("Error Stream: %s", errorResponse)
                    val message = String.format("Finalize: (%d) %s", connection.responseCode, errorResponse)
                    PostResponse(false, message, null)
                } else {
                    val message = String.format("Error during finalize: %d", connection.responseCode)
                    PostResponse(false, message, null)
                }
            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = connection.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
                val message = String.format("Finalize FNFE: (%d) %s", connection.responseCode, writer.toString())
                return PostResponse(false, message, null)
            }
            val message = String.format("Error during finalize: %d", connection.responseCode)
            return PostResponse(false, message, null)
        }
    }

    /**
     * Waits the given number of seconds and then asks Twitter for the processing state by GET,
     * with the parameters in the query string. It calls itself again while the state is pending or
     * in_progress.
     */
    private fun sleepAndCheckStatus(mediaId: String, sleepSeconds: Int): PostResponse{
        val params: MutableMap<String, String> = TreeMap()
        params["command"] = "STATUS"
        params["media_id"] = mediaId
        Timber.i("Sleeping %d seconds", sleepSeconds)
        // This blocks the worker thread. For example, checkAfterSecs of 5 sleeps 5,000 ms before
        // the request.
        Thread.sleep(sleepSeconds * 1000L)

        val baseUrl = TWITTER_MEDIA_URL
        val location = getUrlWithParams(baseUrl, params)

        val url = URL(location)
        var connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        val oauthParams: MutableMap<String, String> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        oauthParams["oauth_nonce"] = UUID.randomUUID().toString()
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        oauthParams["oauth_timestamp"] = "${System.currentTimeMillis() / 1000}"
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = userSettings!!.twitterToken
        // The query parameters are passed for signing, because OAuth 1.0a signs query parameters
        // as well.
        connection = addTwitterOAuth(connection, oauthParams as SortedMap<String, String?>,
            params as SortedMap<String, String?>,
            getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET), userSettings!!.twitterSecret)
        Timber.i("Response code: %d", connection.responseCode)
        Timber.i("Response message: %s", connection.responseMessage)
        return  try {
            val responseStream = BufferedInputStream(connection.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            responseStream.close()
            if (connection.responseCode > 199 && connection.responseCode < 300) {
                val uploadResponse = Gson().fromJson<TwitterMediaUploadResponse>(response,
                    TwitterMediaUploadResponse::class.java)
                Timber.i("Twitter Media Status response: %s", response)
                if (uploadResponse.processingInfo != null) {
                    if (uploadResponse.processingInfo.state == "pending"
                        || uploadResponse.processingInfo.state == "in_progress"
                    ) {

                        Timber.i("Status is: %s", uploadResponse.processingInfo.state)
                        val uploadStatusIntent = Intent().apply {
                            action = PROCHATTRR_SERVICE_ACTION_STATUS
                            addCategory(Intent.CATEGORY_DEFAULT)
                        }
                        // progressPercent may be absent, in which case the status extra carries a
                        // null float.
                        val percentComplete = uploadResponse.processingInfo.progressPercent
                        uploadStatusIntent.putExtra(
                            PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA,
                            percentComplete?.toFloat()
                        )
                        uploadStatusIntent.putExtra(
                            PROCHATTRR_SERVICE_STATUS_EXTRA,
                            String.format("Twitter is processing the video...%.0f%%", percentComplete?.toFloat())
                        )
                        LocalBroadcastManager.getInstance(this).sendBroadcast(uploadStatusIntent)

                        // Each further poll is a new nested call, so a long processing time adds
                        // one stack frame per wait.
                        sleepAndCheckStatus(mediaId, uploadResponse.processingInfo.checkAfterSecs)
                    }
                    else {
                        PostResponse(true, "", null)
                    }
                } else {
                    PostResponse(true, "", null)
                }
            } else {
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorStreamReader =
                        BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    val errorWriter = StringWriter()
                    errorStreamReader.copyTo(errorWriter)
                    val errorResponse = errorWriter.toString()
                    Timber.e("Error Stream: %s", errorResponse)
                    PostResponse(false, String.format("SleepAndCheckStatus: (%d) %s", connection.responseCode,
                        errorResponse), null)
                } else {
                    PostResponse(false, String.format("TW CHECK STATUS: %d", connection.responseCode), null)
                }
            }
        } catch (e: FileNotFoundException) {
            val errorStream = connection.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
                return PostResponse(false, String.format("SleepAndCheckStatus FNFE: (%d) %s",
                    connection.responseCode, writer.toString()), null)
            }
            PostResponse(false, "Unknown Status Error in FNFE", null)
        }
    }

    /**
     * Posts the tweet text with any media ids, signed with OAuth 1.0a. On HTTP 200 it returns a
     * link built from the reply's id and user screen_name, and otherwise the error text in id.
     */
    private fun postToTwitter(message: String, mediaIds: List<String>): PostResponse {
        if (!BuildConfig.shouldSendRequest) {
            Timber.e("Not sending request, Debug mode")
            Thread.sleep(500)
            // When shouldSendRequest is false, it waits 500 ms and returns a fixed link without
            // any network call.
            return PostResponse(true, "http://twitter.com/some/status/", null)
        }
        val location = TWITTER_POST_URL
        val url: URL = URL(location)
        var connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"

        val headerAuth: MutableMap<String, String> = TreeMap()
        headerAuth["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        // A UUID string is 36 characters including its four hyphens, and the nonce keeps the first
        // 32 of them.
        headerAuth["oauth_nonce"] = UUID.randomUUID().toString().substring(0, 32)
        headerAuth["oauth_signature_method"] = "HMAC-SHA1"
        headerAuth["oauth_timestamp"] = "${System.currentTimeMillis() / 1000}"
        headerAuth["oauth_version"] = "1.0"
        headerAuth["oauth_token"] = userSettings!!.twitterToken

        val params: MutableMap<String, String> = TreeMap()
        params["status"] = message
        if (!mediaIds.isEmpty()) {
            // media_ids is added only when there is media, so text-only tweets omit the parameter
            // from both the body and the signature.
            params["media_ids"] = getStringFromList(mediaIds)
        }

        connection = addTwitterOAuth(connection, headerAuth as SortedMap<String, String?>,
            params as SortedMap<String, String?>,
            getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET), userSettings!!.twitterSecret)

        connection.outputStream.also {
            val wr = BufferedOutputStream(it)

            val postWriter = BufferedWriter(
                OutputStreamWriter(wr, "UTF-8"))
            postWriter.write(getPostDataString(params))


            postWriter.flush()
            postWriter.close()
            wr.close()
        }


        Timber.i("Response code: %d", connection.responseCode)
        try {
            val responseStream = BufferedInputStream(connection.inputStream)
            val responseStreamReader =
                BufferedReader(InputStreamReader(responseStream, "UTF-8"))

            val stringWriter = StringWriter()
            responseStreamReader.copyTo(stringWriter)
            val response = stringWriter.toString()
            responseStreamReader.close()
            responseStream.close()
            // Only 200 counts as success here, unlike the 2xx range accepted by the media calls.
            return if (connection.responseCode == 200) {
                Timber.i("Twitter response: %s", response)
                val json = JsonParser().parse(response)
                val platformId: String = json.asJsonObject["id"].asString
                val platformScreenName =
                    json.asJsonObject["user"].asJsonObject["screen_name"].asString
                // The link comes from the TWITTER_POST_LINK template, with USERNAME_REPLACE
                // replaced by the screen name and ID_REPLACE by the tweet id.
                val twitterVanityUrl = TWITTER_POST_LINK.replace(
                    "USERNAME_REPLACE",
                    platformScreenName
                )
                PostResponse(true, twitterVanityUrl.replace("ID_REPLACE", platformId), null)
            } else {
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorStreamReader =
                        BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    val errorWriter = StringWriter()
                    errorStreamReader.copyTo(errorWriter)
                    val errorResponse = errorWriter.toString()
                    Timber.e("Error Stream: %s", errorResponse)
                    val message =
                        String.format("Twitter Post: (%d) %s", connection.responseCode, errorResponse)
                    PostResponse(false, message, null)
                } else {
                    PostResponse(false, String.format("Twitter Post: %d", connection.responseCode), null)
                }
            }
        } catch (e: FileNotFoundException) {
            val errorStream: InputStream? = connection.errorStream
            errorStream?.let {
                val writer = StringWriter()
                IOUtils.copy(errorStream, writer, "UTF-8")
                Timber.e("Error Stream: %s", writer.toString())
                val message = String.format("Twitter Post FNFE: (%d) %s", connection.responseCode, writer.toString())
                return PostResponse(false, message, null)
            }
            return PostResponse(false, String.format("Twitter Post FNFE: %d", connection.responseCode), null)

        }
    }

    /**
     * Every job is queued under job id 133. JobIntentService hands the work items to onHandleWork
     * one at a time.
     */
    companion object {
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, PCService::class.java, PC_SERVICE_JOB_ID, work)
        }
    }
}
