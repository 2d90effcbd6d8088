/*
 * Robolectric tests of signing in. They cover the splash route for a signed-in user, the login
 * form and its dialogs, input validation, leaving the screen in the middle of a sign-in, and
 * PCService's WHO_AM_I request. Each test starts from AppTest's fresh state with the StandIns
 * servers running, so outcomes depend on the users those servers hold. Waiting uses Host.settle,
 * service work is driven with Host.runWork, and the main looper is idled after clicks so that
 * posted callbacks run before the assertions.
 */
package com.brabenor.prochatter

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Button
import android.widget.TextView
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.service.PCService
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.proChattrrUser
import com.brabenor.prochatter.util.userSettings
import com.google.firebase.auth.FirebaseAuth
import me.omidh.ripplevalidatoredittext.RippleValidatorEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Robolectric simulates the activities, dialogs and loopers on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private fun splash(): SplashActivity {
        val splash = Journeys.launch(SplashActivity::class.java).get()
        // Waits until the splash either finishes or shows a dialog, and idles the main looper in
        // 100 ms steps so its delayed work runs. Both outcomes are tested below.
        Host.settle { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); splash.isFinishing || ShadowDialog.getLatestDialog() != null }
        return splash
    }

    private fun signInScreen(): MainActivity {
        // Launched without the signed-in extra, so MainActivity opens the login screen.
        val main = Journeys.launch(MainActivity::class.java).get()
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun MainActivity.enter(email: String, password: String) {
        findViewById<RippleValidatorEditText>(R.id.emailAddressEditText).setText(email)
        findViewById<RippleValidatorEditText>(R.id.passwordEditText).setText(password)
        // Fills both fields and taps login. The validators act on this click, so an invalid entry
        // does not reach the server.
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun signedInUserStartsOnTheHomeScreenWithTheServersSponsors() {
        Journeys.signIn("ann@example.com", "correct horse")
        val next = shadowOf(splash()).nextStartedActivity
        // The splash's next intent must carry the signed-in flag. Before that intent is launched,
        // the user and the three sponsors must already be loaded.
        assertTrue(next.getBooleanExtra("MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA", false))
        assertEquals("Ann Athlete", proChattrrUser!!.name)
        assertEquals(listOf("Alpine Bars", "Hydro Flasks", "Trail Shoes Co"), allSponsors!!.map { it.name })

        val main = Journeys.launch(MainActivity::class.java, next).get()
        ShadowLooper.idleMainLooper()
        // The post field shows only on the home screen, so its visibility proves the flag led
        // there.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.postEditText).visibility)
    }

    @Test
    fun tokenFailureAtStartShowsLoginFailedAndOkClosesTheApp() {
        Journeys.signIn("ann@example.com", "correct horse")
        // Stopping the servers after sign-in makes the splash's token request fail.
        StandIns.stop()
        val splash = splash()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(splash.isFinishing)
        // Confirming the dialog ends the app without starting MainActivity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun signInShowsTheUserAndLogoutReturnsToTheForm() {
        val main = signInScreen()
        main.enter("ann@example.com", "correct horse")
        assertTrue(Host.settle { main.findViewById<View>(R.id.userInfoLinearLayout).visibility == View.VISIBLE })
        assertEquals("Logged in as Ann Athlete (ann@example.com)", main.findViewById<TextView>(R.id.loggedInUserTextView).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.loginLinearLayout).visibility)
        val photo = main.findViewById<ImageView>(R.id.photoImageView)
        // The loaded bitmap's width is compared with the picture the server holds for this user.
        assertTrue(Host.settle { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 48 }) // her picture, from the server

        main.findViewById<Button>(R.id.logoutButton).performClick()
        // Logout signs out of Firebase at once, with no waiting.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginLinearLayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.userInfoLinearLayout).visibility)
    }

    @Test
    fun leavingTheSignInScreenWhileSigningInNeitherCrashesNorStopsTheSignIn() {
        val main = signInScreen()
        // A failing attempt and a succeeding one are each left in flight: the screen is switched
        // away before the answer comes. proChattrrUser afterwards shows whether that sign-in still
        // completed.
        for ((password, signedIn) in listOf("wrong horse" to false, "correct horse" to true)) {
            main.enter("ann@example.com", password)
            main.switchTo(R.id.menu_about)
            Host.settle(1_000) { proChattrrUser != null }
            assertEquals(signedIn, proChattrrUser?.name == "Ann Athlete")
            // Returning to the login screen between rounds gives the second attempt a fresh form.
            main.switchTo(R.id.menu_login)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun aUserWithoutAPictureSignsInWithHisAddressInAnyCase() {
        val main = signInScreen()
        // The mixed-case address still signs in and is shown in lower case. A user with no picture
        // leaves the image view empty.
        main.enter("Bob@Example.com", "battery staple")
        assertTrue(Host.settle { userSettings != null })
        assertEquals("Logged in as Bob Biker (bob@example.com)", main.findViewById<TextView>(R.id.loggedInUserTextView).text.toString())
        assertNull(main.findViewById<ImageView>(R.id.photoImageView).drawable)
    }

    @Test
    fun wrongPasswordShowsTheIncorrectPasswordDialogWithItsResetLink() {
        val main = signInScreen()
        main.enter("ann@example.com", "wrong")
        assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.incorrect_password), shadowOf(dialog).title)
        // The neutral button opens the reset page with the address URL-encoded, and the user stays
        // signed out.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        val reset = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reset.action)
        assertEquals("https://www.app-vendor.example/login/reset?email=ann%40example.com", reset.dataString)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun unknownUserGetsTheGenericLoginFailedDialog() {
        val main = signInScreen()
        main.enter("nobody@example.com", "whatever")
        assertTrue(Host.settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals(main.getString(R.string.login_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theValidatorsRefuseABadEmailAndAnEmptyPassword() {
        val main = signInScreen()
        val email = main.findViewById<RippleValidatorEditText>(R.id.emailAddressEditText)
        // An empty address and a malformed one both get the same format error.
        for (address in listOf("", "not-an-address")) {
            main.enter(address, "secret")
            assertEquals(main.getString(R.string.email_format), email.error)
        }
        main.enter("ann@example.com", "")
        // Once the address is valid its error clears, and the password's empty check reports
        // instead.
        assertNull(email.error)
        assertEquals(main.getString(R.string.password_empty), main.findViewById<RippleValidatorEditText>(R.id.passwordEditText).error)
        ShadowLooper.idleMainLooper()
        // None of the invalid entries produced a sign-in request to the server.
        assertTrue(StandIns.requests.none { it.path.contains("signInWithPassword") })
    }

    @Test
    fun registerOpensTheSignUpPage() {
        val main = signInScreen()
        main.findViewById<Button>(R.id.registerButton).performClick()
        assertEquals("https://www.app-vendor.example/login/create", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun whoAmIAsksTheServerAndLogsTheAnswer() {
        Journeys.signIn("bob@example.com", "battery staple")
        // getIdToken(false) may return a cached token, and the test waits for the task before
        // reading it.
        val token = FirebaseAuth.getInstance().currentUser!!.getIdToken(false)
        Host.settle { token.isComplete }
        // WHO_AM_I goes straight to PCService with the user's ID token, without any screen
        // involved.
        PCService.enqueueWork(RuntimeEnvironment.getApplication(), Intent("WHO_AM_I").putExtra("FIREBASE_TOKEN", token.result!!.token))
        Host.runWork()
        val logged = ShadowLog.getLogs().map { it.msg }
        // The logged answer must name the uid of the user whose token was sent. On failure, the
        // assertion message lists every captured log line.
        assertTrue(logged.toString(), logged.any { it.startsWith("Whoami Response") && it.contains("uid-bob") })
    }
}
