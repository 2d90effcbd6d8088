/*
 * Drives Twitter's PIN login as queued TwitterService steps and shows the result. The login button
 * asks for a request token. When MainActivity relays the success broadcast, twitterResponse keeps
 * the token and opens the PIN page in a browser. The verify button sends the typed PIN with that
 * token, and a verified PIN clears the token and queues a profile fetch. settingsUpdate sets the
 * visibility of the PIN field, the verify button and the profile block from requestToken and the
 * shared userSettings. It runs when the view is created, after each broadcast, and from
 * MainActivity when settings change.
 */
package com.brabenor.prochatter.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R
import com.brabenor.prochatter.service.TwitterService
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA
import com.brabenor.prochatter.util.TWITTER_PIN_URL
import com.brabenor.prochatter.util.isLoggedInToTwitter
import com.brabenor.prochatter.util.userSettings

/**
 * Logs in to Twitter through TwitterService: a request token, the PIN page opened for the user,
 * the PIN verified, then the profile fetched. Shows the screen name and image from userSettings.
 */
class TwitterFragment : Fragment(), ProChattrrSettingsFragment {
    /**
     * Non-null only between a successful token broadcast and a successful verify, and it decides
     * whether the PIN controls show. It is a plain field, so a new instance of this fragment
     * starts without it.
     */
    private var requestToken: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.twitter_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.homeButton).setOnClickListener { (activity as MainActivity).switchTo(R.id.menu_home) }
        view.findViewById<Button>(R.id.configureButton).setOnClickListener { (activity as MainActivity).openNavigationMenu() }
        view.findViewById<Button>(R.id.twitterLoginButton).setOnClickListener {
            TwitterService.enqueueWork(requireActivity(), Intent(PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN))
        }
        view.findViewById<Button>(R.id.twitterVerifyButton).setOnClickListener {
            // The PIN is sent with the request token under the access-token extra. If no token is
            // held, that extra carries null.
            TwitterService.enqueueWork(requireActivity(), Intent(PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY)
                .putExtra(PROCHATTRR_SERVICE_TWITTER_PIN_EXTRA, view.findViewById<EditText>(R.id.twitterPinEditText).text.toString())
                .putExtra(PROCHATTRR_SERVICE_TWITTER_ACCESS_TOKEN_EXTRA, requestToken))
        }
        // Sets the initial visibility and profile before any broadcast arrives.
        settingsUpdate()
    }

    /**
     * TwitterService's broadcasts, handed on by MainActivity: a request token opens the PIN page, a
     * verified PIN fetches the profile.
     */
    fun twitterResponse(intent: Intent) {
        // Any value other than exactly "Success", including a missing extra, counts as failure.
        val success = intent.getStringExtra(PROCHATTRR_SERVICE_TWITTER_LOGIN_EXTRA) == "Success"
        if (success && intent.action == PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN) {
            requestToken = intent.getStringExtra(PROCHATTRR_SERVICE_TWITTER_OAUTH_TOKEN_EXTRA)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_PIN_URL + requestToken)))
        } else if (success && intent.action == PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY) {
            requestToken = null
            TwitterService.enqueueWork(requireActivity(), Intent(PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE))
        } else if (intent.action != PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE) {
            Snackbar.make(requireView(), R.string.twitter_login_failed, Snackbar.LENGTH_LONG).show()
        }
        settingsUpdate()
    }

    /**
     * For example, with a token held and no Twitter login, the PIN field and verify button show
     * and the profile block is hidden. Once logged in, the PIN controls hide even if a token
     * remains.
     */
    override fun settingsUpdate() {
        val loggedIn = isLoggedInToTwitter()
        val waitingForPin = requestToken != null && !loggedIn
        requireView().findViewById<View>(R.id.twitterPinEditText).visibility = if (waitingForPin) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.twitterVerifyButton).visibility = if (waitingForPin) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.twitterInfoLinearLayout).visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            requireView().findViewById<TextView>(R.id.twitterScreenNameTextView).text = getString(R.string.twitter_screen_name, userSettings!!.twitterScreenName)
            // An empty URL skips loading, which leaves whatever image the view already had.
            if (userSettings!!.twitterProfileImageUrl != "")
                Picasso.get().load(userSettings!!.twitterProfileImageUrl).into(requireView().findViewById<ImageView>(R.id.twitterProfileImageView))
        }
    }
}
