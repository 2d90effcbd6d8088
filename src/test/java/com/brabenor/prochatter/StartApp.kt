/*
 * Runs one whole start-up and prints what it finds, with no assertions. StandIns are stopped in
 * the finally block, so a failure at any step still shuts them down. Every wait goes through
 * Host.settle, which alternates queued background work with main-looper time until its condition
 * holds. The screen reached is dumped as text by a recursive walk and drawn to a PNG.
 */
package com.brabenor.prochatter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.standin.StandIns
import com.brabenor.prochatter.util.allSponsors
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as its host would (see README): the stand-in servers, the user of -Dstart.email
 * and -Dstart.password signed in from an earlier run (none when the e-mail is empty), SplashActivity
 * as the launcher starts it, then the screen it leads to; prints what that screen shows and saves it
 * to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StandIns.start()
        try {
            val email = System.getProperty("start.email", "ann@example.com")
            if (email.isNotEmpty()) {
                val signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, System.getProperty("start.password", "correct horse"))
                Host.settle { signIn.isComplete }
                // Prints the sign-in failure if there was one, otherwise the e-mail.
                println("Signed in before the start: " + (signIn.exception ?: email))
            }
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Advances the main looper 100 ms per round until the splash finishes, for at most
            // settle's default 10 s.
            Host.settle { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); splash.isFinishing }
            // With nothing started, the run fails here with this message.
            val next = shadowOf(splash).nextStartedActivity ?: error("SplashActivity did not move on")
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            // A condition that never holds makes this wait the full 2 s, running work and looper
            // time so server replies can reach the screen.
            Host.settle(2000) { false }
            println("Sponsors from the server: " + allSponsors?.joinToString { it.name })
            println("Screen: ${main.title}")
            show(main.window.decorView, "  ")
            val root = main.window.decorView
            // Sized to the laid-out decor view, which the qualifiers fix at 360 by 640 dp at
            // xhdpi, that is 720 by 1280 pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        } finally {
            StandIns.stop()
        }
    }

    private fun show(view: View, indent: String) {
        // A view not shown is skipped with all its children; only TextViews with text are printed,
        // all at the same indent.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
