package com.brabenor.prochatter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.service.TwitterService
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.proChattrrUser
import com.brabenor.prochatter.util.userSettings
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import net.alhazmy13.mediapicker.PickerActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Each test starts fresh (Journeys.fresh), and at its end ends the activities it started and stops the stand-in servers. */
abstract class AppTest {
    @Before
    fun startServers() = Journeys.fresh()

    @After
    fun stopServers() {
        Journeys.endActivities()
        StandIns.stop()
    }

    protected fun lastDialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    protected fun snackbar(activity: Activity) =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/** What a user does on the way to the screens under test, through the app's own screens and services. */
object Journeys {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<*>>()

    /** A new start for each test: the stand-in servers up, nobody signed in, no state left in the app. */
    fun fresh() {
        StandIns.start()
        Host.fresh()
        // a new app process: no listeners of an earlier test's screens
        FirebaseDatabase.getInstance().valueListeners.clear()
        FirebaseDatabase.getInstance().childListeners.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        FirebaseAuth.getInstance().signOut()
        for (user in StandIns.appServer.users) FirebaseDatabase.getInstance().getReference(user["uid"].asString).removeValue { _, _ -> }
        AccessToken.setCurrentAccessToken(null)
        userSettings = null
        proChattrrUser = null
        allSponsors = null
    }

    /** Starts an activity as the system would, to be ended with the test. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started += it }

    fun endActivities() {
        started.asReversed().forEach { it.close() }
        started.clear()
    }

    fun signIn(email: String = "ann@example.com", password: String = "correct horse") {
        val task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        Host.settle { task.isComplete }
    }

    /** Signed in, through the splash screen to the home screen. */
    fun start(email: String = "ann@example.com", password: String = "correct horse"): ActivityController<MainActivity> {
        signIn(email, password)
        val splash = launch(SplashActivity::class.java).get()
        Host.settle { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); splash.isFinishing }
        val main = launch(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
        Host.settle(500) { false }
        return main
    }

    /** The Twitter PIN login, as TwitterService runs it, with the PIN read off the stand-in's page. */
    fun loginToTwitter() {
        var requestToken: String? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                requestToken = intent.getStringExtra("PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA")
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            IntentFilter("PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        TwitterService.enqueueWork(context, Intent("PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN"))
        Host.runWork()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        TwitterService.enqueueWork(context, Intent("PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY")
            .putExtra("PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA", pinPage(requestToken!!))
            .putExtra("PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA", requestToken))
        Host.runWork()
    }

    fun pinPage(requestToken: String): String =
        Regex("<code id=\"pin\">(\\d+)</code>").find(URL("https://api.twitter.com/oauth/authenticate?oauth_token=$requestToken").readText())!!.groupValues[1]

    /** Facebook's SDK after a completed login. */
    fun loginToFacebook(token: String = "fb-user-token-ann") {
        AccessToken.setCurrentAccessToken(AccessToken(token, context.getString(R.string.facebook_app_id), "10001",
            listOf("public_profile", "pages_show_list", "publish_pages"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null))
    }

    fun photo(name: String): File = File(context.cacheDir.parentFile, name).also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    fun video(name: String, bytes: Int = 250_000): File = File(context.cacheDir.parentFile, name).also { it.writeBytes(ByteArray(bytes) { i -> i.toByte() }) }

    /** Answers the picker the home screen started: the gallery returns the files. */
    fun pick(main: Activity, files: List<File>) {
        val toPicker = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickerActivity::class.java, toPicker.intent).setup().get()
        val uris = files.map { Uri.fromFile(it) }
        val answer = Intent().setData(uris.first())
        if (uris.size > 1) answer.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
        shadowOf(main).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    /** The home screen's add-media button, photos (or a video) chosen in its dialog, and the picker's answer. */
    fun addMedia(main: MainActivity, files: List<File>, video: Boolean = false) {
        main.findViewById<FloatingActionButton>(R.id.addMediaFAB).performClick()
        ShadowLooper.idleMainLooper()
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (video) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        pick(main, files)
    }

    /** What the database holds at path, read as the app reads it. */
    fun read(path: String): DataSnapshot {
        var snapshot: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { snapshot = dataSnapshot }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        return snapshot!!
    }

    /** Taps the rows of the list dialog that shows, by their names, then a button of it. */
    fun choose(names: List<String>, button: Int = AlertDialog.BUTTON_POSITIVE, name: (Any) -> String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.findViewById<ListView>(R.id.dialogListView)
        for (i in 0 until list.adapter.count) if (name(list.adapter.getItem(i)) in names) {
            list.performItemClick(null, i, i.toLong())
            ShadowLooper.idleMainLooper()
        }
        if (button != 0) dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }
}
