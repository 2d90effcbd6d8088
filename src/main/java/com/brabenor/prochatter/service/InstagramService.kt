/*
 * Fetches the signed-in user's Instagram profile with the stored access token, copies its picture
 * URL and username into the shared userSettings, and saves them. onHandleWork accepts only
 * PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE. instagramProfile does the GET, reads the JSON data
 * object, and updates or creates the settings. It then broadcasts that same action locally so
 * screens can reload the settings.
 */
package com.brabenor.prochatter.service

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonParser
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE

import java.io.IOException
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

import org.apache.commons.io.IOUtils

import timber.log.Timber

private const val INSTAGRAM_SERVICE_JOB_ID = 134

class InstagramService : JobIntentService() {
  companion object {
    /**
     * Job id 134 keeps this queue apart from PCService, which uses 133. Work items here run one at
     * a time in onHandleWork.
     */
    fun enqueueWork(context: Context, work: Intent) {
      JobIntentService.enqueueWork(
          context, InstagramService::class.java, INSTAGRAM_SERVICE_JOB_ID, work)
    }
  }

  override fun onHandleWork(intent: Intent) {
    when (intent.action) {
      PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE -> instagramProfile()
      else -> Timber.e("Invalid Action passed to InstagramService: %s", intent.action)
    }
  }

  private fun instagramProfile() {
    val url = URL(
        String.format("https://api.instagram.com/v1/users/self/?access_token=%s",
            userSettings?.instagramToken))

    // The query string carries the access token, so only the endpoint is logged
    Timber.d("Instagram profile url: %s", "${url.protocol}://${url.host}${url.path}")

    // Opening the connection sends nothing yet. Reading responseCode below sends the request, so a
    // connection failure surfaces inside the try and is caught as IOException.
    val con = url.openConnection() as HttpURLConnection

    con.requestMethod = "GET"

    try {
      // Only HTTP 200 counts as success. Any other code reads the error stream, if any, instead.
      if (con.responseCode == 200) {

        val response = StringWriter()
        con.inputStream.use { IOUtils.copy(it, response, "UTF-8") }

        Timber.d("Instagram profile response: %s", response.toString())

        val parser = JsonParser()
        // The reply must be an object holding a data object with profile_picture and username. Any
        // other shape throws a Gson or null error that the IOException catch does not handle, so
        // the job ends after disconnect without the broadcast.
        val data = parser.parse(response.toString()).asJsonObject.getAsJsonObject("data")

        // With no settings yet, a new FirebaseUserSettings is made with only these two fields set.
        // Otherwise only these two fields change and the other stored fields are kept.
        if (userSettings == null) {
          val profileUrl = data.get("profile_picture").asString
          val userName = data.get("username").asString
          userSettings = FirebaseUserSettings(instagramProfileUrl = profileUrl,
              instagramUserName = userName)
        } else {
          userSettings?.instagramProfileUrl = data.get("profile_picture").asString
          userSettings?.instagramUserName = data.get("username").asString
        }

        saveUserSettings()
      } else {
        Timber.e("Error getting instagram profile: %d", con.responseCode)

        val response = StringWriter()
        con.errorStream?.use { IOUtils.copy(it, response, "UTF-8") }

        Timber.e("Instagram profile response: %s", response.toString())
      }
    } catch (e: IOException) {
      Timber.e(e, "Error getting instagram profile")
    } finally {
      con.disconnect()
    }

    // Success and failure, an error status or none at all, send the same broadcast with no extras,
    // so receivers must re-read the settings to tell the outcome.
    val resultIntent = Intent()
    resultIntent.action = PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT)
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent)
  }
}
