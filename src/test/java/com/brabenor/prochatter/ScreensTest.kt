/*
 * Robolectric tests of the screens beside the home form. They cover Facebook login, page choice
 * and late answers, and the Twitter PIN login with its failures. They also cover the Instagram
 * profile loaded from stored settings, the about screen's cards, licences and links, and drawer
 * navigation signed in and out. Screens are opened with switchTo or the drawer. After each step
 * the main looper is idled, or Host.settle waits on a condition, before views and userSettings are
 * checked. The two private login helpers drive each network's sign-in path and answer it as the
 * SDK or the PIN page would.
 */
package com.brabenor.prochatter

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.brabenor.prochatter.fragment.FacebookFragment
import com.brabenor.prochatter.fragment.HomeFragment
import com.brabenor.prochatter.fragment.ProChattrrAboutFragment
import com.brabenor.prochatter.fragment.ProChattrrLoginFragment
import com.brabenor.prochatter.fragment.SponsorFragment
import com.brabenor.prochatter.fragment.TwitterFragment
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.service.TwitterService
import com.google.android.material.navigation.NavigationView
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.getSettingsFromSnapshot
import com.brabenor.prochatter.util.isLoggedInToTwitter
import com.brabenor.prochatter.util.userSettings
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.Profile
import com.facebook.login.widget.LoginButton
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The Facebook screen's login button, its SDK call answered with the SDK's own result for a new token. */
    private fun loginWithFacebook(main: MainActivity) {
        // The login button starts the SDK's login activity for a result, and the request it
        // carries is read back from that started intent.
        main.findViewById<LoginButton>(R.id.facebookLoginButton).performClick()
        val call = shadowOf(main).nextStartedActivityForResult
        val request = call.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-user-token-ann", main.getString(R.string.facebook_app_id), "10001",
            listOf("public_profile", "pages_show_list"), null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // LoginClient.Result.createTokenResult is not public, so reflection builds the same
        // Parcelable the SDK returns. It is sent back under the LoginFragment result key with
        // RESULT_OK.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(main).receiveResult(call.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }

    /**
     * Signed out, neither the profile block nor the pages button shows. After login the profile
     * name shows and is saved, the page dialog lists two pages, picking one stores its token, and
     * the delete icon clears the page.
     */
    @Test
    fun facebookLoginShowsTheProfileAndAPageIsPickedAndCleared() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_facebook)
        ShadowLooper.idleMainLooper()
        assertFalse(main.visible(R.id.facebookInfoRelativeLayout) || main.visible(R.id.facebookPagesButton))

        loginWithFacebook(main)
        assertTrue(Host.settle { main.visible(R.id.facebookPagesButton) })
        assertEquals("Facebook User fb-user-", main.findViewById<TextView>(R.id.fbProfileNameTextView).text.toString())
        assertEquals("Facebook User fb-user-", userSettings!!.name)

        main.findViewById<Button>(R.id.facebookPagesButton).performClick()
        assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val pages = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.dialogListView)
        assertEquals(2, pages.adapter.count)
        val page = StandIns.graph.pages("fb-user-token-ann")[1]
        // The row is found by page id, so the test does not depend on the order of the dialog's
        // rows.
        val row = (0 until 2).single { (pages.adapter.getItem(it) as com.brabenor.prochatter.model.FacebookPage).id == page.id }
        pages.performItemClick(null, row, row.toLong())
        ShadowLooper.idleMainLooper()
        assertEquals(page.token, userSettings!!.selectedFacebookPage!!.sessionToken)
        assertEquals(page.name, main.findViewById<TextView>(R.id.fbPageNameTextView).text.toString())
        // The loading animation must be hidden once a page is chosen.
        assertFalse(main.visible(R.id.animationFacebookRelativeLayout))

        main.findViewById<View>(R.id.deleteImageView).performClick()
        assertNull(userSettings!!.selectedFacebookPage)
        assertTrue(main.visible(R.id.facebookPageNoneTextView))
    }

    @Test
    fun facebookAnswersThatComeLateOrNotAtAllNeitherCrashNorBlockTheScreen() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_facebook)
        ShadowLooper.idleMainLooper()
        loginWithFacebook(main)
        // Leaving for the about screen before the login answer arrives must not crash, and the
        // profile name must still be saved.
        main.switchTo(R.id.menu_about) // left before Facebook's answer
        assertTrue(Host.settle { userSettings!!.name == "Facebook User fb-user-" })
        main.switchTo(R.id.menu_facebook)
        ShadowLooper.idleMainLooper()
        Profile.setCurrentProfile(null) // not fetched yet

        fun pages(): Int {
            assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.dismiss()
            return dialog.findViewById<ListView>(R.id.dialogListView).adapter.count
        }
        main.findViewById<Button>(R.id.facebookPagesButton).performClick()
        assertEquals(2, pages())

        // Counts the page-list requests StandIns has seen, which tells when the second click's
        // request went out.
        fun pageLists() = StandIns.requests.count { it.path.endsWith("/me/accounts") }
        main.findViewById<Button>(R.id.facebookPagesButton).performClick()
        // The test busy-waits for the second page-list request, then waits 300 ms more. The
        // network then stops, so only the page pictures fail, and the dialog must still list both
        // pages.
        while (pageLists() < 2) Thread.sleep(10)
        Thread.sleep(300) // the list is in, and waits for the main thread to ask for the pictures
        StandIns.stop() // the network goes before it does
        assertEquals(2, pages())

        // With the network down, the third request fails outright, and the loading animation must
        // still go away.
        main.findViewById<Button>(R.id.facebookPagesButton).performClick()
        assertTrue(Host.settle { !main.visible(R.id.animationFacebookRelativeLayout) })
    }

    /** The Twitter screen's login button, and the PIN on the page it opens. */
    private fun loginForPin(main: MainActivity): String {
        // Host.runWork runs the queued background work behind the button. The started activity
        // must be the authenticate page, whose oauth_token then looks up the PIN.
        main.findViewById<Button>(R.id.twitterLoginButton).performClick()
        Host.runWork()
        val page = shadowOf(main).nextStartedActivity.dataString!!
        assertTrue(page.startsWith("https://api.twitter.com/oauth/authenticate?oauth_token=req-"))
        return Journeys.pinPage(page.substringAfter("oauth_token="))
    }

    /**
     * A leading "0" makes the PIN wrong, so verify shows the failure snackbar and leaves Twitter
     * signed out. A PIN from a fresh request then signs in and fills the profile. It also stores
     * an access token and secret that match what Twitter issued.
     */
    @Test
    fun twitterScreenLogsInWithThePinAndAWrongPinIsRefused() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_twitter)
        ShadowLooper.idleMainLooper()
        val pin = loginForPin(main)
        main.findViewById<EditText>(R.id.twitterPinEditText).setText("0$pin")
        main.findViewById<Button>(R.id.twitterVerifyButton).performClick()
        Host.runWork()
        assertEquals(main.getString(R.string.twitter_login_failed),
            snackbar(main))
        assertFalse(isLoggedInToTwitter())

        main.findViewById<EditText>(R.id.twitterPinEditText).setText(loginForPin(main))
        main.findViewById<Button>(R.id.twitterVerifyButton).performClick()
        // settle waits until the profile image URL is no longer empty.
        Host.settle { userSettings!!.twitterProfileImageUrl != "" }
        assertEquals("https://pbs.twimg.example/profile_images/42/standin_athlete.jpg", userSettings!!.twitterProfileImageUrl)
        assertEquals("@standin_athlete", main.findViewById<TextView>(R.id.twitterScreenNameTextView).text.toString())
        val stored = getSettingsFromSnapshot(Journeys.read("uid-ann/settings"))
        assertTrue(stored.twitterToken, stored.twitterToken.startsWith("acc-"))
        assertEquals(StandIns.twitter.accessTokens[stored.twitterToken], stored.twitterSecret)

        // Signed in, tapping the Twitter row (2) in the share dialog ticks it with no login
        // prompt, so the latest dialog is still the share dialog.
        main.findViewById<Button>(R.id.homeButton).performClick()
        ShadowLooper.idleMainLooper()
        main.findViewById<FloatingActionButton>(R.id.addShareFAB).performClick()
        ShadowLooper.idleMainLooper()
        val shares = ShadowAlertDialog.getLatestAlertDialog()
        shares.findViewById<ListView>(R.id.dialogListView).performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper()
        assertEquals(shares, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(shares.findViewById<ListView>(R.id.dialogListView).isItemChecked(2))
    }

    @Test
    fun twitterWithTheNetworkDownTellsTheLoginFailed() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_twitter)
        ShadowLooper.idleMainLooper()
        main.findViewById<EditText>(R.id.twitterPinEditText).setText(loginForPin(main))
        // The network stops after the PIN is fetched, so the verify call itself fails.
        StandIns.stop()
        main.findViewById<Button>(R.id.twitterVerifyButton).performClick()
        Host.runWork()
        assertEquals(main.getString(R.string.twitter_login_failed),
            snackbar(main))

        // With a screen name set by hand, the profile fetch queued through TwitterService also
        // fails and leaves the image URL empty.
        userSettings!!.twitterScreenName = StandIns.twitter.screenName
        TwitterService.enqueueWork(main, Intent("PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE"))
        Host.runWork()
        assertEquals("", userSettings!!.twitterProfileImageUrl)
    }

    @Test
    fun settingsWithAnInstagramTokenFetchTheInstagramProfile() {
        // Settings holding an Instagram token are written before start, so loading them fetches
        // the Instagram profile.
        FirebaseDatabase.getInstance().getReference("uid-ann/settings").setValue(FirebaseUserSettings(instagramToken = "IGQV-ann"))
        Journeys.start()
        assertTrue(Host.settle { userSettings?.instagramUserName != "" })
        // The expected id is the token's hashCode masked to its low 24 bits, so it lies between 0
        // and 16,777,215.
        val id = "IGQV-ann".hashCode().toLong() and 0xffffff
        assertEquals("insta_$id", userSettings!!.instagramUserName)
        assertEquals("https://scontent.cdninstagram.example/$id.jpg", userSettings!!.instagramProfileUrl)

        // With the network stopped, a new token in the database triggers a fetch that fails, and
        // the profile already loaded stays.
        StandIns.stop()
        FirebaseDatabase.getInstance().getReference("uid-ann/settings/instagramToken").setValue("IGQV-other")
        ShadowLooper.idleMainLooper()
        Host.runWork() // the fetch fails, and the profile stays
        assertEquals("insta_$id", userSettings!!.instagramUserName)
    }

    @Test
    fun aboutScreenShowsItsCardsLicencesAndLinks() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_about)
        ShadowLooper.idleMainLooper()
        val texts = mutableListOf<TextView>()
        // Recursively walks every view under the content frame and gathers each TextView.
        fun collect(v: View) { if (v is TextView) texts += v; if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(main.findViewById(R.id.contentFrame))
        val shown = texts.map { it.text.toString() }
        for (text in listOf("ProChattrr", "3.3.2 (332)", "Licenses", "Author", "Utopia Programming", "Details", "Visit the website",
                "Rate this app", "Send an e-mail", "Privacy policy", "About", "About ProChattrr")) assertTrue(text, text in shown)

        // The tappable card row sits two parents above its text, so the click goes there.
        fun tap(text: String) = (texts.first { it.text.toString() == text }.parent.parent as View).performClick()
        tap("Licenses")
        val libraries = ShadowAlertDialog.getLatestAlertDialog()
        // The licence list has 15 rows.
        assertEquals(15, libraries.listView.adapter.count)
        for ((row, copyright) in listOf(1 to "Facebook, Inc.", 12 to "Copyright 2013 Square, Inc.", 14 to "Jamie Dummy")) {
            shadowOf(libraries).clickOnItem(row)
            ShadowLooper.idleMainLooper()
            val licence = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(main.resources.getStringArray(R.array.library_array)[row], licence.title.toString())
            assertTrue(licence.message.toString().contains(copyright))
            assertFalse(licence.message.toString().contains("COPYRIGHT_PERSON_YEAR_REPLACEMENT"))
        }
        // Each link tap starts an activity whose data is the expected web, market or mailto URI.
        for ((text, link) in listOf("Visit the website" to "https://www.app-vendor.example", "Privacy policy" to "https://www.app-vendor.example/privacy-policy",
                "Rate this app" to "market://details?id=com.brabenor.prochatter", "Send an e-mail" to "mailto:support@app-vendor.example")) {
            tap(text)
            assertEquals(link, shadowOf(main).nextStartedActivity.dataString)
        }
    }

    /**
     * Launched without a signed-in user, home, sponsors and login open the sign-in screen and
     * check the login item. Facebook, Twitter and about open their own screens.
     */
    @Test
    fun signedOutTheDrawerOpensTheSignInScreenForScreensThatNeedAUser() {
        val main = Journeys.launch(MainActivity::class.java).get()
        val drawer = main.findViewById<NavigationView>(R.id.navigationView)
        for ((item, screen) in listOf(R.id.menu_home to ProChattrrLoginFragment::class.java, R.id.menu_facebook to FacebookFragment::class.java,
                R.id.menu_twitter to TwitterFragment::class.java, R.id.menu_sponsors to ProChattrrLoginFragment::class.java,
                R.id.menu_about to ProChattrrAboutFragment::class.java, R.id.menu_login to ProChattrrLoginFragment::class.java)) {
            val found = ArrayList<View>() // the item's row in the drawer, tapped
            drawer.findViewsWithText(found, drawer.menu.findItem(item).title, View.FIND_VIEWS_WITH_TEXT)
            var row = found.first()
            // Climbs from the text view to the first ancestor with a click listener, the row the
            // drawer handles.
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick()
            // A predicate that never holds runs 300 ms of pending work, enough for the fragment
            // change to commit.
            Host.settle(300) { false }
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.contentFrame)!!.javaClass)
            assertEquals(if (screen == ProChattrrLoginFragment::class.java) R.id.menu_login else item, drawer.checkedItem!!.itemId)
        }
    }

    @Test
    fun drawerAndNavigationButtonsReachEveryScreen() {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_login)
        ShadowLooper.idleMainLooper()
        // The configure button opens the drawer. Drawing the window 30 times, 20 ms apart, steps
        // through 600 ms of the slide so isDrawerOpen holds.
        main.findViewById<Button>(R.id.configureButton).performClick()
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
        repeat(30) { main.window.decorView.draw(frame); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) } // the slide's frames
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        for ((item, screen) in listOf(R.id.menu_sponsors to SponsorFragment::class.java, R.id.menu_facebook to FacebookFragment::class.java,
                R.id.menu_twitter to TwitterFragment::class.java, R.id.menu_about to ProChattrrAboutFragment::class.java)) {
            // performIdentifierAction runs the item as a tap would, and each item must swap in its
            // own fragment.
            menu.performIdentifierAction(item, 0)
            ShadowLooper.idleMainLooper()
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.contentFrame)!!.javaClass)
        }
        menu.performIdentifierAction(R.id.menu_facebook, 0)
        // A sponsor written to the database while Facebook shows must not disturb navigation, and
        // home must still bring back HomeFragment.
        FirebaseDatabase.getInstance().getReference("uid-ann/sponsors/Gym").setValue(CustomSponsor("gym@example.com").apply { name = "Gym" })
        ShadowLooper.idleMainLooper() // the sponsors screen, gone, is not told
        main.findViewById<Button>(R.id.homeButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentFrame) is HomeFragment)
    }
}
