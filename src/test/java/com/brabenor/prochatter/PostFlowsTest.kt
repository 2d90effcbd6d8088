/*
 * Robolectric tests that drive MainActivity through whole posts, from choosing targets and media
 * to the dialog that closes the post. Each test starts the app with Journeys and signs in where a
 * network needs it. The compose helper fills the form as a user would. Most tests then tap Post
 * and use Host.settle to wait until a dialog title appears. The assertions read what StandIns
 * recorded for the app server, Twitter and the Graph side, and what the form shows afterwards. The
 * main looper is idled after dialog clicks so queued UI work runs before the next check.
 */
package com.brabenor.prochatter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.brabenor.prochatter.Journeys.choose
import com.brabenor.prochatter.host.FacebookApp
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.model.FacebookPage
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.getbase.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PostFlowsTest : AppTest() {
    /** The home screen with targets, media and text chosen as a user would. */
    private fun compose(main: MainActivity, targets: List<String>, media: List<File>, text: String, video: Boolean = false) {
        // The add-share button opens the share dialog, and choose then ticks the rows whose
        // ShareItem name matches each target.
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        choose(targets) { (it as ShareItem).name }
        // Media is added only for a non-empty list, and the video flag is passed on to
        // Journeys.addMedia unchanged.
        if (media.isNotEmpty()) Journeys.addMedia(main, media, video)
        main.findViewById<EditText>(R.id.postEditText).setText(text)
    }

    /**
     * A 250,000-byte video must reach the app server whole and reach Twitter as appended chunks.
     * The split is 102,400 + 102,400 + 45,200 = 250,000, so full 102,400-byte pieces come first
     * and the remainder comes last. The media must also end finalized.
     */
    @Test
    fun aVideoGoesToTheServerAndToTwitterInChunks() {
        val main = Journeys.start().get()
        Journeys.loginToTwitter()
        compose(main, listOf("Twitter"), listOf(Journeys.video("ride-video.mp4")), "Descent", video = true)
        main.findViewById<Button>(R.id.postButton).performClick()
        // Host.settle polls for up to 20,000 ms here until the success title shows, which leaves
        // room for the chunked upload.
        assertTrue(Host.settle(20_000) { lastDialogTitle() == main.getString(R.string.success) })

        assertEquals(250_000, StandIns.appServer.posts.values.single().files["ride-video.mp4"]!!.size)
        val video = StandIns.twitter.media.values.single()
        assertEquals(listOf(102_400, 102_400, 45_200), video.chunks.values.map { it.size })
        assertTrue(video.finalized)
        // single() on both the media map and the tweet list fails the test if more than one was
        // recorded, and the tweet's media_ids must equal that one media key.
        assertEquals(video.let { StandIns.twitter.media.entries.single().key }, StandIns.twitter.tweets.single()["media_ids"])

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // No: back to the saved choices
        ShadowLooper.idleMainLooper()
        // With no choices saved before this post, going back to the saved choices leaves zero
        // targets, and the text field is cleared as well.
        assertEquals(0, main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.postToRecyclerView).adapter!!.itemCount)
        assertEquals("", main.findViewById<EditText>(R.id.postEditText).text.toString())
    }

    /**
     * A photo file named with no extension must still be accepted as one media row and posted, and
     * the media Twitter records then carries an empty type.
     */
    @Test
    fun aPhotoWithoutAnExtensionIsAddedAndPostedToTwitter() {
        val main = Journeys.start().get()
        Journeys.loginToTwitter()
        compose(main, listOf("Twitter"), listOf(Journeys.photo("summit")), "Summit")
        assertEquals(1, main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.multimediaRecyclerView).adapter!!.itemCount)
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle(20_000) { lastDialogTitle() == main.getString(R.string.success) })
        assertEquals("", StandIns.twitter.media.values.single().type)
    }

    /**
     * The selected page is set by hand to id 999 with the token "x", so adding the photo for
     * Facebook must fail. The failure dialog must show, lastError must keep the message, and
     * nothing may be published.
     */
    @Test
    fun aFailingAnswerShowsTheFailureDialogAndKeepsTheError() {
        val main = Journeys.start().get()
        Journeys.loginToFacebook()
        userSettings!!.selectedFacebookPage = FacebookPage(999, "Someone else's page", "https://graph.facebook.com/999/picture.png", "x")
        saveUserSettings()
        compose(main, listOf("Facebook Page"), listOf(Journeys.photo("a.jpg")), "Hello")
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.post_failed) })
        // The stored error text doubles as the assertion message, so a failing run prints what was
        // kept.
        assertTrue(userSettings!!.lastError, userSettings!!.lastError.startsWith("Error adding photo for Facebook"))
        assertTrue(StandIns.graph.published.isEmpty())
    }

    /**
     * The checks run in a fixed order and each stops the post. Empty text comes first, then 300
     * characters for Twitter, then short text with no image.
     */
    @Test
    fun postDetailsAreCheckedInOrder() {
        val main = Journeys.start().get()
        Journeys.loginToTwitter()
        compose(main, listOf("Twitter"), emptyList(), "")
        val post = main.findViewById<Button>(R.id.postButton)
        for ((text, message) in listOf("" to R.string.error_empty_post, "x".repeat(300) to R.string.error_twitter_char, "Short" to R.string.error_no_image)) {
            main.findViewById<EditText>(R.id.postEditText).setText(text)
            post.performClick()
            // The first idle lets the snackbar appear, and the 4-second idle after the check lets
            // it time out before the next round sets new text.
            ShadowLooper.idleMainLooper()
            assertEquals(main.getString(message), snackbar(main))
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        }
        // None of the rejected attempts may reach the app server.
        assertTrue(StandIns.appServer.posts.isEmpty())
    }

    /**
     * Installing a package named com.instagram.android makes Instagram available to the app.
     * Posting shows the Instagram dialog, and Yes starts a chooser whose file must come through
     * the app's FileProvider as readable content.
     */
    @Test
    fun instagramGetsTheFileThroughTheProviderAndComingBackFinishesThePost() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        val controller = Journeys.start()
        val main = controller.get()
        userSettings!!.instagramToken = "IGQV-ann"
        compose(main, listOf("Instagram"), listOf(Journeys.photo("a.jpg")), "Gram")
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.instagram_title) })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val chooser = shadowOf(main).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT, and the file's URI sits in that
        // inner intent's EXTRA_STREAM.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.brabenor.prochatter.instagram.fileprovider", uri.authority)
        // Reading through the content resolver shows the provider serves bytes for the URI, not
        // only that a URI was built.
        assertTrue(main.contentResolver.openInputStream(uri)!!.use { it.readBytes().isNotEmpty() })

        // Pausing and resuming plays the return from Instagram. That return must finish the post
        // with an "instagram" update carrying the stored token.
        controller.pause().resume()
        // A predicate that never holds makes settle run pending work for the full 2,000 ms.
        Host.settle(2000) { false }
        assertEquals(main.getString(R.string.success), lastDialogTitle())
        val update = StandIns.appServer.posts.values.single().updates.single()
        assertEquals("instagram", update["network"].asString)
        assertEquals("IGQV-ann", update["socialMediaToken"].asString)
    }

    /**
     * Recreating the activity must keep the text, the chosen sponsor, the target and the photo, so
     * each of the three lists shows exactly one row.
     */
    @Test
    fun recreatingTheScreenKeepsThePostForm() {
        val controller = Journeys.start()
        val main = controller.get()
        main.findViewById<FloatingActionButton>(R.id.addSponsorFAB).performClick()
        choose(listOf("Hydro Flasks")) { (it as Sponsor).name }
        compose(main, listOf("Instagram"), listOf(Journeys.photo("a.jpg")), "Keep me")

        val again = controller.recreate().get()
        ShadowLooper.idleMainLooper()
        assertEquals("Keep me", again.findViewById<EditText>(R.id.postEditText).text.toString())
        for ((list, count) in listOf(R.id.sponsorRecyclerView to 1, R.id.postToRecyclerView to 1, R.id.multimediaRecyclerView to 1))
            assertEquals(count, again.findViewById<androidx.recyclerview.widget.RecyclerView>(list).adapter!!.itemCount)
    }

    /**
     * Answering with the SDK's own FacebookActivity means no Facebook app handled the share, so
     * the post fails. The next post must still go to Facebook, which gives a second server post
     * and shows the Facebook dialog again.
     */
    @Test
    fun afterAFailedFacebookShareTheNextPostSharesToFacebookAgain() {
        val main = Journeys.start().get()
        Journeys.loginToFacebook()
        compose(main, listOf("Facebook"), listOf(Journeys.photo("a.jpg"), Journeys.photo("b.jpg")), "Shared")
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.facebook_title) })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        FacebookApp.answer(main, com.facebook.FacebookActivity::class.java) // no Facebook app: the SDK's own activity answers with its error
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.post_failed) })
        // After the failure dialog is closed, Post is tapped again with the form untouched, so the
        // text, target and photos are still in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { StandIns.appServer.posts.size == 2 && lastDialogTitle() == main.getString(R.string.facebook_title) })
    }

    /**
     * With the Facebook app present, the shared media must be the photos' exact bytes. The server
     * update must carry network "fb" and the user token even though the screen is recreated
     * between the answer and the update.
     */
    @Test
    fun facebookShareThroughTheFacebookAppLeadsToTheFacebookUpdate() {
        val screen = Journeys.start()
        val main = screen.get()
        Journeys.loginToFacebook()
        FacebookApp.install()
        val photos = listOf(Journeys.photo("a.jpg"), Journeys.photo("b.jpg"))
        compose(main, listOf("Facebook"), photos, "Shared")
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.facebook_title) })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        FacebookApp.answer(main)
        screen.recreate() // the screen turns before the update is queued
        // Byte arrays are turned into lists because assertEquals compares arrays by identity.
        assertEquals(photos.map { it.readBytes().toList() }, FacebookApp.sharedMedia.map { it.toList() })
        assertTrue(Host.settle { StandIns.appServer.posts.values.single().updates.isNotEmpty() })
        val update = StandIns.appServer.posts.values.single().updates.single()
        assertEquals("fb", update["network"].asString)
        assertEquals("fb-user-token-ann", update["socialMediaToken"].asString)
        assertEquals(main.getString(R.string.success), lastDialogTitle())
    }
}
