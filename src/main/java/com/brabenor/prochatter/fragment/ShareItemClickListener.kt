/*
 * Toggles a row in the share target dialog and, when the row becomes checked, makes sure the
 * target can be used. Facebook and Facebook page need a Facebook login, Facebook page also needs a
 * chosen page, and Twitter needs a Twitter login. When one is missing, a Yes/No prompt appears: No
 * unchecks the row again, while Yes closes the share dialog, without applying its selection, and
 * switches screens. Unchecking a row never prompts.
 */
package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.facebook
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.model.twitter
import com.brabenor.prochatter.util.allShareItems
import com.brabenor.prochatter.util.isLoggedInToFacebook
import com.brabenor.prochatter.util.isLoggedInToTwitter
import com.brabenor.prochatter.util.userSettings

class ShareItemClickListener(private val fragment: HomeFragment, private val shareListView: ListView): AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Flips the state by hand, so the checks below read the new value.
        shareListView.setItemChecked(position, !shareListView.isItemChecked(position))

        if (shareListView.isItemChecked(position)) {
            // The position indexes allShareItems, the same list that addShare builds its adapter
            // from.
            val thisItem = allShareItems[position]

            // Each prompt returns straight away. A Facebook page tap without a login therefore
            // only asks the user to log in, and the page prompt can only come on a later tap.
            if (thisItem == facebook || thisItem == facebookPage) {
                // If the user is not logged into Facebook,
                // ask them to log in first.
                if (!isLoggedInToFacebook()) {
                    val facebookLoginDialog = android.app.AlertDialog.Builder(fragment.activity)
                    facebookLoginDialog.setTitle(R.string.facebook_login)
                    facebookLoginDialog.setMessage(R.string.login_to_facebook_share)
                    facebookLoginDialog.setNegativeButton(
                        R.string.no,
                        FacebookLoginDenyListener(shareListView, position)
                    )

                    // Yes dismisses shareItemDialog, so the unsaved selection is dropped, and then
                    // switches to the Facebook screen.
                    facebookLoginDialog.setPositiveButton(R.string.yes,
                        FacebookLoginAcceptListener(fragment, (fragment.activity as MainActivity))
                    )
                    val dialog: AlertDialog = facebookLoginDialog.create()
                    dialog.show()
                    return
                }
            }

            // If they selected facebook page
            if (thisItem == facebookPage) {
                // The page prompt also shows when no userSettings exist at all.
                if (userSettings?.selectedFacebookPage == null) {
                    val selectPageDialog = android.app.AlertDialog.Builder(fragment.activity)
                    selectPageDialog.setTitle(R.string.select_page)
                    selectPageDialog.setMessage(R.string.select_page_to_share)
                    selectPageDialog.setNegativeButton(
                        R.string.no,
                        SelectPageDenyListener(shareListView, position)
                    )

                    selectPageDialog.setPositiveButton(R.string.yes,
                        SelectPageAcceptListener(fragment, (fragment.activity as MainActivity))
                    )
                    val dialog: AlertDialog = selectPageDialog.create()
                    dialog.show()
                    return
                }
            }
            // Twitter follows the same login pattern, with its own deny and accept listeners.
            if (thisItem == twitter) {
                if (!isLoggedInToTwitter()) {
                    val twitterLoginDialog = android.app.AlertDialog.Builder(fragment.activity)
                    twitterLoginDialog.setTitle(R.string.twitter_login)
                    twitterLoginDialog.setMessage(R.string.twitter_login_desc)
                    twitterLoginDialog.setNegativeButton(
                        R.string.no,
                        TwitterLoginDenyListener(shareListView, position)
                    )

                    twitterLoginDialog.setPositiveButton(R.string.yes,
                        TwitterLoginAcceptListener(fragment, (fragment.activity as MainActivity))
                    )
                    val dialog: AlertDialog = twitterLoginDialog.create()
                    dialog.show()
                    return
                }
            }
        }
    }
}
