/*
 * Robolectric tests of the home screen's post form and the dialogs it opens. The tests cover the
 * Twitter counter, the share-target prompts for login or page, and keeping a half-filled form
 * across the Facebook login. They also cover thumbnail binding, the media picker and its limits,
 * and a post to the server, a Facebook page and Twitter at once. The short extension helpers find
 * the text field and counter on MainActivity. The sponsors and targets helpers tick dialog rows by
 * name through Journeys.choose, so the matching floating button must be clicked first to open that
 * dialog.
 */
package com.brabenor.prochatter

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabenor.prochatter.Journeys.choose
import com.brabenor.prochatter.adapter.MultimediaRecyclerAdapter
import com.brabenor.prochatter.fragment.FacebookFragment
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.model.FacebookPage
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.getbase.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PostTest : AppTest() {
    private fun MainActivity.text() = findViewById<EditText>(R.id.postEditText)
    private fun MainActivity.count() = findViewById<TextView>(R.id.twitterCountTextView)
    /**
     * Sponsor and ShareItem rows are matched on their name field, and a name with no matching row
     * has nothing to tick.
     */
    private fun sponsors(vararg names: String) = choose(names.toList()) { (it as Sponsor).name }
    private fun targets(vararg names: String) = choose(names.toList()) { (it as ShareItem).name }

    @Test
    fun twitterCountFollowsTextAndSponsorTagsAndIsRedOnlyForTwitter() {
        val main = Journeys.start().get()
        main.findViewById<FloatingActionButton>(R.id.addSponsorFAB).performClick()
        sponsors("Alpine Bars", "Trail Shoes Co")
        main.text().setText("Great ride")
        assertEquals("34 characters", main.count().text.toString()) // "Great ride @alpinebars #trailshoes"

        // While Twitter is not a share target, the colour stays dark gray even with 270 characters
        // plus both tags. Once Twitter is chosen, 271 characters turn it red.
        main.text().setText("x".repeat(270))
        assertEquals(Color.DKGRAY, main.count().currentTextColor)
        Journeys.loginToTwitter()
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        targets("Twitter")
        main.text().setText("x".repeat(271))
        assertEquals(Color.RED, main.count().currentTextColor)
    }

    /**
     * Signed out, rows 0 and 1 ask for the Facebook login and row 2 for the Twitter login.
     * Answering No must leave each row unticked.
     */
    @Test
    fun shareTargetsPromptForTheirLoginOrPageAndNoUnchecksThem() {
        val main = Journeys.start().get()
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        val shareDialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = shareDialog.findViewById<ListView>(R.id.dialogListView)
        for ((row, prompt) in listOf(0 to R.string.facebook_login, 1 to R.string.facebook_login, 2 to R.string.twitter_login)) {
            list.performItemClick(null, row, row.toLong())
            ShadowLooper.idleMainLooper()
            assertEquals(main.getString(prompt), lastDialogTitle())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertFalse(list.isItemChecked(row))
        }
        // Once signed in to Facebook, row 1 asks for a page instead, and No again leaves it
        // unticked. Row 3 ticks at once with no prompt, and only that target reaches the post
        // list.
        Journeys.loginToFacebook()
        list.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        assertEquals(main.getString(R.string.select_page), lastDialogTitle())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(list.isItemChecked(1))
        list.performItemClick(null, 3, 3) // Instagram needs nothing
        ShadowLooper.idleMainLooper()
        assertTrue(list.isItemChecked(3))
        shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, main.findViewById<RecyclerView>(R.id.postToRecyclerView).adapter!!.itemCount)
    }

    /**
     * A form filled before leaving for the Facebook login must come back through the home button
     * with its text, one sponsor and one photo.
     */
    @Test
    fun theHalfFilledFormComesBackFromTheFacebookLoginByTheHomeButton() {
        val main = Journeys.start().get()
        main.findViewById<FloatingActionButton>(R.id.addSponsorFAB).performClick()
        sponsors("Alpine Bars")
        Journeys.addMedia(main, listOf(Journeys.photo("a.jpg")))
        main.text().setText("Half a post")
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        choose(listOf("Facebook"), button = 0) { (it as ShareItem).name }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // log in: yes
        ShadowLooper.idleMainLooper()
        // Yes on the login prompt puts FacebookFragment in the content frame in place of the home
        // form.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentFrame) is FacebookFragment)

        main.findViewById<Button>(R.id.homeButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Half a post", main.text().text.toString())
        assertEquals(1, main.findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter!!.itemCount)
        assertEquals(1, main.findViewById<RecyclerView>(R.id.multimediaRecyclerView).adapter!!.itemCount)
    }

    /**
     * A holder is bound to the photo row and, before the photo loads, rebound to the video row. It
     * must end with the video's image, so a late photo load must not overwrite the reused view.
     */
    @Test
    fun aThumbnailRowRevisedToAVideoKeepsNoPendingPhoto() {
        val main = Journeys.start().get()
        val adapter = MultimediaRecyclerAdapter(listOf(Journeys.photo("a.jpg"), Journeys.video("clip.mp4")).map { Uri.fromFile(it) },
            object : MultimediaRecyclerAdapter.OnMediaClickedListener { override fun onMediaClicked(uri: Uri) {} })
        // The RecyclerView serves as the parent, and view type 0 is used for both rows.
        val holder = adapter.onCreateViewHolder(main.findViewById(R.id.multimediaRecyclerView), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1) // before the photo has loaded
        // A predicate that never holds makes settle run a full second of pending work, giving any
        // photo load time to land.
        Host.settle(1_000) { false }
        assertNull((holder.itemView.findViewById<ImageView>(R.id.itemImageView).drawable as BitmapDrawable).bitmap) // the video's, which has none here
    }

    /**
     * In the picker dialog, Yes picks photos and No picks a video. Two photos add two rows, and
     * tapping a thumbnail removes it. A video with a photo present is refused with the media
     * dialog. Once the photo is gone, the video is added and the add button is disabled.
     */
    @Test
    fun photosAndAVideoAreAddedThroughThePickerWithinTheLimits() {
        val main = Journeys.start().get()
        val media = main.findViewById<RecyclerView>(R.id.multimediaRecyclerView)
        val add = main.findViewById<FloatingActionButton>(R.id.addMediaFAB)
        fun addThroughPicker(button: Int, files: List<java.io.File>) {
            add.performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(main.getString(R.string.image_or_video), lastDialogTitle())
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            Journeys.pick(main, files)
        }
        addThroughPicker(AlertDialog.BUTTON_POSITIVE, listOf(Journeys.photo("a.jpg"), Journeys.photo("b.jpg")))
        assertEquals(2, media.adapter!!.itemCount)
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition returns, which are null before layout.
        media.measure(0, 0); media.layout(0, 0, 1000, 200)
        media.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemImageView).performClick()
        assertEquals(1, media.adapter!!.itemCount)

        addThroughPicker(AlertDialog.BUTTON_NEGATIVE, listOf(Journeys.video("clip.mp4")))
        assertEquals(main.getString(R.string.media_dialog_title), lastDialogTitle())
        // The refused video leaves the one remaining photo as the only row.
        assertEquals(1, media.adapter!!.itemCount)

        media.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemImageView).performClick()
        addThroughPicker(AlertDialog.BUTTON_NEGATIVE, listOf(Journeys.video("clip.mp4")))
        assertEquals(1, media.adapter!!.itemCount)
        // A single video fills the media list, so adding more is switched off.
        assertFalse(add.isEnabled)
    }

    @Test
    fun postGoesToTheServerAFacebookPageAndTwitterAndYesKeepsTheChoices() {
        val main = Journeys.start().get()
        Journeys.loginToTwitter()
        Journeys.loginToFacebook()
        // The first page the Graph side lists for the user's token becomes the selected page. Its
        // picture URL is built from the page id.
        val page = StandIns.graph.pages("fb-user-token-ann").first()
        userSettings!!.selectedFacebookPage = FacebookPage(page.id, page.name, "https://graph.facebook.com/${page.id}/picture.png", page.token)
        saveUserSettings()
        ShadowLooper.idleMainLooper()

        main.findViewById<FloatingActionButton>(R.id.addSponsorFAB).performClick()
        sponsors("Alpine Bars", "Trail Shoes Co")
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        targets("Facebook Page", "Twitter")
        Journeys.addMedia(main, listOf(Journeys.photo("a.jpg"), Journeys.photo("b.jpg")))
        main.text().setText("Summit day")
        main.findViewById<Button>(R.id.postButton).performClick()
        assertTrue(Host.settle { lastDialogTitle() == main.getString(R.string.success) })

        val post = StandIns.appServer.posts.values.single()
        // The server receives the text with the sponsor tags appended, and the sponsor names in
        // the order they were chosen.
        assertEquals("Summit day @alpinebars #trailshoes", post.request["text"].asString)
        assertEquals(listOf("Alpine Bars", "Trail Shoes Co"), post.request["sponsors"].asJsonArray.map { it.asString })
        // Uploaded files are named by position, photo-0.jpg and photo-1.jpg, whatever the picked
        // files were called.
        assertEquals(setOf("photo-0.jpg", "photo-1.jpg"), post.files.keys)
        // Facebook gets one publish per photo, each pointing at that file on the app server under
        // the post's nid. A last publish carries the message and both attached_media entries.
        val published = StandIns.graph.published.map { it.second }
        assertEquals(listOf("https://www.app-server.example/files/${post.nid}/photo-0.jpg", "https://www.app-server.example/files/${post.nid}/photo-1.jpg"),
            published.dropLast(1).map { it["url"] })
        assertEquals("Summit day @alpinebars #trailshoes", published.last()["message"])
        assertTrue(published.last().keys.containsAll(listOf("attached_media[0]", "attached_media[1]")))
        // Both photos reach Twitter as finalized media, and the tweet status has the same tagged
        // text. The server update stores a status URL under the athlete's screen name.
        assertEquals(2, StandIns.twitter.media.values.count { it.finalized })
        assertEquals("Summit day @alpinebars #trailshoes", StandIns.twitter.tweets.single()["status"])
        assertTrue(post.updates.single()["twitterUrl"].asString.startsWith("https://www.twitter.com/standin_athlete/status/"))
        // The status line still shows the Twitter step after success, so it is not reset when the
        // post ends.
        assertEquals("Posting to Twitter...", main.findViewById<TextView>(R.id.postStatusTextView).text.toString())

        // Yes keeps the targets and sponsors in userSettings in their chosen order, while the text
        // field is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Facebook Page", "Twitter"), userSettings!!.shareItemList.map { it.name })
        assertEquals(listOf("Alpine Bars", "Trail Shoes Co"), userSettings!!.sponsorList.map { it.name })
        assertEquals("", main.text().text.toString())
    }
}
