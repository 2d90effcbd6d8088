/*
 * Shows a splash screen that runs a 3.3 second logo animation while the user's login is checked,
 * then opens MainActivity once both have finished. Two flags, one set when the animation ends and
 * one when login completes, are checked together by startNextActivityIfReady, so whichever
 * finishes last triggers the move. For a signed-in Firebase user the ID token is sent to PCService
 * as queued work, and the result comes back as a local broadcast caught by userReceiver. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.brabenor.prochatter

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.brabenor.prochatter.service.PCService
import com.brabenor.prochatter.util.proChattrrUser
import com.brabenor.prochatter.util.FIREBASE_TOKEN
import com.brabenor.prochatter.util.MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA
import timber.log.Timber

class SplashActivity : AppCompatActivity() {

    /**
     * Animation length in milliseconds, so the splash stays up at least 3.3 seconds even when
     * login finishes sooner.
     */
    private val animationDuration = 3300L
    /**
     * This flag and animationDone are the two conditions isAppReady waits on; neither is ever
     * reset to false.
     */
    private var loginComplete = false
    private var animationDone = false
    private var userReceiver: BroadcastReceiver? = null
    private var startTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.progressTextView).setText(R.string.logging_in)

        YoYo.with(Techniques.Tada)
                .duration(animationDuration)
                .onEnd(object : YoYo.AnimatorCallback {
                    override fun call(animator: Animator?) {
                        animationDone = true
                        startNextActivityIfReady()
                    }
                }).playOn(findViewById<ImageView>(R.id.logoImageView))

        userReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any reply other than the exact string "SUCCESS", including a missing extra or a
                // null intent, counts as failure and clears the shared user, so MainActivity gets
                // false in its logged-in extra.
                val loginSucceeded = ("SUCCESS" == intent?.getStringExtra(PROCHATTRR_SERVICE_RESPONSE_MESSAGE_EXTRA))
                if (!loginSucceeded) {
                    proChattrrUser = null
                }
                loginComplete = true;
                startNextActivityIfReady()
            }
        }
        // Registered before the login work starts and kept until destroy, so a reply that arrives
        // while the activity is stopped is still received.
        val intentFilter = IntentFilter(PROCHATTRR_SERVICE_ACTION_LOGIN)
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver!!,
                intentFilter)

        startTime = System.currentTimeMillis()
        // getIdToken(false) lets Firebase reuse a cached unexpired token instead of forcing a
        // refresh; the token goes to PCService and the service's answer arrives later through
        // userReceiver.
        if (FirebaseAuth.getInstance().currentUser != null) {
            val currentUser = FirebaseAuth.getInstance().currentUser
            currentUser!!.getIdToken(false)
                    .addOnCompleteListener(object: OnCompleteListener<GetTokenResult> {
                        override fun onComplete(task: Task<GetTokenResult>) {
                            if (task.isSuccessful) {
                                val i = Intent()
                                i.action = PROCHATTRR_SERVICE_ACTION_LOGIN
                                val token = task.result
                                i.putExtra(FIREBASE_TOKEN, token?.token)
                                PCService.enqueueWork(this@SplashActivity, i)
                            } else {
                                Timber.e("Error getting token")
                                Timber.e("Exception: %s", task.exception?.localizedMessage)

                                // On token failure loginComplete stays false, so MainActivity is
                                // never started from here; the dialog's OK button closes the
                                // splash instead.
                                val builder = AlertDialog.Builder(this@SplashActivity)
                                builder.setTitle(R.string.login_failed)
                                builder.setMessage(String.format("%s (%s)",
                                        this@SplashActivity.getString(R.string.login_failed_description),
                                        task.exception?.localizedMessage))
                                builder.setPositiveButton(R.string.ok, object: DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, i: Int) {
                                        finish()
                                    }
                                })
                                val alertDialog = builder.create()
                                alertDialog.show()
                            }
                        }
                    })
        } else {
            // With no signed-in user there is nothing to send, so login counts as done at once and
            // only the animation end holds the splash.
            loginComplete = true
            startNextActivityIfReady()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver!!)
    }

    /**
     * Called from both the animation end and the login paths; only the call that finds both flags
     * true starts MainActivity. E.g. if login completes at 1.2 s, that call does nothing and the
     * animation end at 3.3 s moves on.
     */
    private fun startNextActivityIfReady() {
        if (isAppReady()) {
            // Elapsed time since the login work began, in seconds: 3450 ms logs 3.450.
            Timber.i("Total time splash Screen was displayed:  %.3f", (System.currentTimeMillis() - startTime) / 1000.0f)
            val i = Intent(this@SplashActivity, MainActivity::class.java)
            i.putExtra(MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA, proChattrrUser != null);
            startActivity(i)
            finish()
        }
    }

    private fun isAppReady(): Boolean {
        return animationDone && loginComplete
    }
}
