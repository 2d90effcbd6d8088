/*
 * Checks where SplashActivity leads: with nobody signed in, to MainActivity showing the login
 * layout; with a login reply handled while the splash is stopped, still to MainActivity flagged as
 * logged in.
 */
package com.brabenor.prochatter

import android.view.View
import com.brabenor.prochatter.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {
    @Test
    fun withNobodySignedInTheLogoLeadsToTheSignInScreen() {
        val splash = Journeys.launch(SplashActivity::class.java).get()
        // Moves the main looper four seconds on so a delayed hand-off from the splash has run
        // before the checks.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The default is true, so only an extra present and set to false passes.
        assertFalse(next.getBooleanExtra("MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA", true))
        assertTrue(splash.isFinishing)

        val main = Journeys.launch(MainActivity::class.java, next).get()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginLinearLayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.userInfoLinearLayout).visibility)
    }

    @Test
    fun aLoginReplyWhileTheSplashIsStoppedStillLeadsToTheHomeScreen() {
        Journeys.signIn()
        val splash = Journeys.launch(SplashActivity::class.java)
        splash.pause().stop() // the user leaves before the server answers
        ShadowLooper.idleMainLooper()
        // Runs the queued work only after the stop, so its result reaches a stopped activity.
        Host.runWork()
        splash.start().resume()
        // Host.settle runs queued work, advances the looper 100 ms and checks isFinishing, each
        // round, for up to 10 s; on timeout it returns false.
        assertTrue(Host.settle { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); splash.get().isFinishing })
        assertTrue(shadowOf(splash.get()).nextStartedActivity.getBooleanExtra("MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA", false))
    }
}
