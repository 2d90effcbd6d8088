/*
 * Handles the Yes button of the prompt to log in to Twitter. It closes the share target dialog if
 * it is showing, then asks MainActivity to switch to menu_twitter.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R

class TwitterLoginAcceptListener(private val fragment: HomeFragment, private val mainActivity: MainActivity): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, id: Int) {
        if (fragment.shareItemDialog!!.isShowing) {
            fragment.shareItemDialog?.dismiss()
        }
        mainActivity.switchTo(R.id.menu_twitter)
    }
}
