/*
 * Runs a three-step Twitter sign-in and profile lookup as background work. The intent's action
 * picks the step, and the step replies with a local broadcast carrying the same action.
 * loginTwitter asks TWITTER_AUTH_URL for a token with an "oob" callback and broadcasts the token
 * and secret. verifyTwitter posts a PIN and a token to TWITTER_VERIFY_URL and stores the returned
 * token, secret and screen name in userSettings. getTwitterProfileInformation signs a profile GET
 * with those stored values and saves the image URL, so it depends on verifyTwitter having filled
 * userSettings first; all three steps build the same OAuth 1.0 parameter set and pass it to
 * addTwitterOAuth, which returns the connection used for the request.
 */
package com.brabenor.prochatter.service

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.util.addTwitterOAuth
import com.brabenor.prochatter.util.getPostDataString
import com.brabenor.prochatter.util.getUrlWithParams
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_SECRET_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA
import com.brabenor.prochatter.util.TWITTER_AUTH_URL
import com.brabenor.prochatter.util.TWITTER_PROFILE_URL
import com.brabenor.prochatter.util.TWITTER_VERIFY_URL

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID

import org.apache.commons.io.IOUtils

import timber.log.Timber

/**
 * JobIntentService requires one fixed job ID for every enqueue of the same service class, so this
 * value must stay constant and distinct from other job IDs in the app.
 */
private const val TWITTER_SERVICE_JOB_ID = 135

class TwitterService : JobIntentService() {

    companion object{
        /**
         * Callers start any of the three steps here; the work intent's action selects the step in
         * onHandleWork, and the work runs on the service's background thread rather than the
         * caller's.
         */
        fun enqueueWork(context: Context, work: Intent){
            JobIntentService.enqueueWork(context, TwitterService::class.java, TWITTER_SERVICE_JOB_ID, work)
        }
    }

    /**
     * Runs on JobIntentService's worker thread, so the blocking HTTP calls below are allowed. The
     * verify action needs both the pin and access-token extras; a missing one makes !! throw
     * before any request is made. Unknown actions are only logged, so no broadcast is sent for
     * them.
     */
    override fun onHandleWork(intent: Intent) {
        when(intent.action) {
            PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE ->
                getTwitterProfileInformation()
            PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY ->
                verifyTwitter(
                    intent.getStringExtra(PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA)!!,
                    intent.getStringExtra(PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA)!!,
                )
            PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN ->
                loginTwitter()
            else ->
                Timber.e("Invalid Action passed to TwitterService: %s", intent.action)
        }
    }

    private fun getTwitterProfileInformation(){
        // TreeMap keeps keys in lexical order ("include_entities" before "screen_name"), which is
        // the order in which they reach getUrlWithParams and addTwitterOAuth.
        val requestParams: SortedMap<String, String?> = TreeMap()
        // Requires userSettings to hold the screen name, token and secret written by
        // verifyTwitter; !! throws when userSettings is null.
        requestParams["screen_name"] = userSettings!!.twitterScreenName
        requestParams["include_entities"] = "false"
        // The reply intent carries no extras, so receivers learn only that the lookup ended and
        // must read the image URL from the saved settings.
        val intent = Intent()
        intent.action = PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The same requestParams map is used both to build the query string and, below, for
        // addTwitterOAuth, so both see identical values.
        val urlWithParams: String = getUrlWithParams(TWITTER_PROFILE_URL, requestParams)
        val url = URL(urlWithParams)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        val oauthParams: SortedMap<String, String?> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        // A UUID string is 36 characters with four hyphens; keeping the first 32 gives a fresh
        // nonce per request, e.g. "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567-e89b-12d3-a456-42661417".
        val oauthNonce = UUID.randomUUID().toString().substring(0, 32)
        oauthParams["oauth_nonce"] = oauthNonce
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        // Integer division turns milliseconds into whole seconds, e.g. 12345678 ms becomes
        // "12345".
        oauthParams["oauth_timestamp"] = (System.currentTimeMillis() / 1000).toString()
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = userSettings!!.twitterToken
        val consumerSecret = getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
        val tokenSecret = userSettings!!.twitterSecret
        // addTwitterOAuth receives both secrets and both sorted maps and returns the connection
        // that every later read uses; the original connection variable is not used again.
        val finalConnection = addTwitterOAuth(connection, oauthParams, requestParams, consumerSecret, tokenSecret)
        try {
            // Reading responseCode sends the request; for error statuses of 400 and above,
            // HttpURLConnection then throws from inputStream, which lands in the catch below
            // rather than the else branch.
            Timber.i("Response code: %d", finalConnection.responseCode)
            Timber.i("Response message: %s", finalConnection.responseMessage)
            val responseStream = BufferedInputStream(finalConnection.inputStream)
            val responseStringWriter = StringWriter()
            IOUtils.copy(responseStream, responseStringWriter, "UTF-8")
            responseStream.close()
            // Any 2xx status counts as success, e.g. 200 or 204; only non-2xx replies that still
            // yielded an input stream reach the else.
            if(finalConnection.responseCode > 199 && finalConnection.responseCode < 300) {
                val responseElement : JsonElement = JsonParser().parse(responseStringWriter.toString())
                val responseJSONObject = responseElement.asJsonObject
                Timber.i("Twitter Profile Response: %s", responseStringWriter.toString())
                // Removes every "_normal" from the HTTPS image URL, e.g. ".../abc_normal.png"
                // becomes ".../abc.png".
                userSettings?.twitterProfileImageUrl = responseJSONObject["profile_image_url_https"].asString.replace("_normal", "")
                saveUserSettings()
            } else {
                val errorStream: InputStream? = finalConnection.errorStream
                if (errorStream != null) {
                    val errorStringWriter = StringWriter()
                    IOUtils.copy(errorStream, errorStringWriter, "UTF-8")
                    errorStream.close()
                    Timber.e("Error Stream: %s", errorStringWriter.toString())
                }
            }
        } catch (e : IOException){
            // An error status, or no answer at all when the network fails.
            val errorStream: InputStream? = finalConnection.errorStream
            if(errorStream != null) {
                val errorStringWriter = StringWriter()
                IOUtils.copy(errorStream, errorStringWriter, "UTF-8")
                errorStream.close()
                Timber.e("Error Stream: %s", errorStringWriter.toString())
            }
        }
        // Runs after both the normal path and a caught IOException, so the connection is released
        // before the broadcast goes out.
        finalConnection.disconnect()
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Posts pin as oauth_verifier together with accessToken as oauth_token, the OAuth 1.0a
     * exchange that follows an "oob" request, and stores the credentials it gets back. Its
     * broadcast reports "Success" or "Failure" under the login extra, not a separate verify extra.
     */
    private fun verifyTwitter(pin: String, accessToken: String){
        val url = URL(TWITTER_VERIFY_URL)
        val connection = url.openConnection() as HttpURLConnection
        // doOutput must be set before the output stream is requested below, since the form body is
        // written to it.
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"

        val oauthParams: SortedMap<String, String?> = TreeMap()
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        val oauthNonce = UUID.randomUUID().toString().substring(0, 32)
        oauthParams["oauth_nonce"] = oauthNonce
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        oauthParams["oauth_timestamp"] = (System.currentTimeMillis() / 1000).toString()
        oauthParams["oauth_version"] = "1.0"
        oauthParams["oauth_token"] = accessToken

        val requestParams: SortedMap<String, String?> = TreeMap()
        // oauth_verifier is passed to addTwitterOAuth and is also written into the POST body
        // through getPostDataString.
        requestParams["oauth_verifier"] = pin

        val consumerSecret = getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
        val tokenSecret = ""
        val twitterConnection = addTwitterOAuth(connection, oauthParams, requestParams, consumerSecret, tokenSecret)

        val intent = Intent()
        intent.action = PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        try{
            // The body must be written and the writer closed before responseCode is read, because
            // once the response is read the request body can no longer be sent.
            val outputStream = twitterConnection.outputStream
            val bufferedOutputStream = BufferedOutputStream(outputStream)
            val bufferedWriter = BufferedWriter(OutputStreamWriter(bufferedOutputStream, "UTF-8"))
            bufferedWriter.write(getPostDataString(requestParams))
            bufferedWriter.flush()
            bufferedWriter.close()
            bufferedOutputStream.close()

            Timber.i("Response code: %d", twitterConnection.responseCode)

            val responseStream: InputStream = twitterConnection.inputStream
            val bufferedResponse = BufferedInputStream(responseStream)
            val responseStringWriter = StringWriter()
            IOUtils.copy(bufferedResponse, responseStringWriter, "UTF-8")
            bufferedResponse.close()
            // Unlike the profile lookup, only exactly 200 counts as success here.
            if(twitterConnection.responseCode == 200) {
                Timber.i("Twitter login response received")
                val results = HashMap<String, String>()
                // Splits the form-encoded reply on "&" and each pair at its first "=", e.g.
                // "oauth_token=a&oauth_token_secret=b&screen_name=c" gives three keys; values are
                // stored as sent, not URL-decoded.
                for (result in responseStringWriter.toString().split("&")) {
                    val firstIndex = result.indexOf("=")
                    results[result.substring(0, firstIndex)] = result.substring(firstIndex + 1)
                }
                // Only oauth_token is checked here, but the !! below also require
                // oauth_token_secret and screen_name to be present in the reply.
                if (results.containsKey("oauth_token")){

                    // Creates the settings object on first sign-in; otherwise it overwrites only
                    // the three Twitter fields and leaves the rest as they were.
                    if(userSettings == null) {
                        userSettings = FirebaseUserSettings(
                            twitterToken = results["oauth_token"]!!,
                            twitterSecret = results["oauth_token_secret"]!!,
                            twitterScreenName = results["screen_name"]!!
                        )
                    }else{
                        userSettings?.twitterToken = results["oauth_token"]!!
                        userSettings?.twitterSecret = results["oauth_token_secret"]!!
                        userSettings?.twitterScreenName = results["screen_name"]!!

                    }
                    // Persists userSettings; getTwitterProfileInformation later reads the token,
                    // secret and screen name from there.
                    saveUserSettings()
                    intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Success")
                } else {
                    intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
                }
            } else {
                intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
                Timber.e("URL: %s, requestParams: %s", TWITTER_VERIFY_URL, requestParams)
            }
        }catch (e: IOException){
            // An error status, or no answer at all when the network fails.
            intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
            Timber.e("URL: %s, requestParams: %s", TWITTER_VERIFY_URL, requestParams)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Requests a token with oauth_callback "oob", the OAuth 1.0a out-of-band mode in which the
     * user receives a PIN instead of a redirect. No token exists yet, so the request carries no
     * oauth_token and no request parameters.
     */
    private fun loginTwitter() {
        //Kick off Twitter Login
        val url = URL(TWITTER_AUTH_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"

        val oauthParams: SortedMap<String, String?> = TreeMap()
        // "oauth_callback" sorts first in the map, ahead of oauth_consumer_key.
        oauthParams["oauth_callback"] = "oob"
        oauthParams["oauth_consumer_key"] = getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
        val oauthNonce = UUID.randomUUID().toString().substring(0, 32)
        oauthParams["oauth_nonce"] = oauthNonce
        oauthParams["oauth_signature_method"] = "HMAC-SHA1"
        oauthParams["oauth_timestamp"] = (System.currentTimeMillis() / 1000).toString()
        oauthParams["oauth_version"] = "1.0"

        val consumerSecret = getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
        val tokenSecret = ""

        val twitterConnection = addTwitterOAuth(connection, oauthParams, null, consumerSecret, tokenSecret)
        val intent = Intent()
        intent.action = PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        try{
            // Reading responseCode sends the POST; the outer catch turns any exception here or
            // further down into "Failure".
            Timber.i("Response code: %d", twitterConnection.responseCode)
            try{
                // inputStream throws FileNotFoundException for 404 and 410 statuses; other error
                // statuses throw a different IOException, which the outer catch handles.
                val responseStream = BufferedInputStream(twitterConnection.inputStream)
                val responseStringWriter = StringWriter()
                IOUtils.copy(responseStream, responseStringWriter, "UTF-8")
                responseStream.close()
                if(twitterConnection.responseCode == 200) {
                    Timber.i("Twitter login response received")
                    val results = HashMap<String, String>()
                    for (result in responseStringWriter.toString().split("&")) {
                        val firstIndex = result.indexOf("=")
                        results[result.substring(0, firstIndex)] = result.substring(firstIndex + 1)
                    }
                    // The reply must confirm the callback with "true"; only then are the token and
                    // secret passed on, and either may be null if its key is missing from the
                    // reply.
                    if (results["oauth_callback_confirmed"] == "true"){
                        intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Success")
                        intent.putExtra(PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA, results["oauth_token"])
                        intent.putExtra(PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_SECRET_EXTRA, results["oauth_token_secret"])
                    } else {
                        intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
                    }
                } else {
                    intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
                }
            }catch (e: FileNotFoundException){
                intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
            }
        }catch(e: Exception){
            intent.putExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA, "Failure")
        }
        // Every path inside the outer try reaches this line, so the sender gets exactly one
        // "Success" or "Failure" per login request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
