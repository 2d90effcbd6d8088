/*
 * Handles the No button of the Facebook login prompt by unchecking the share row at the stored
 * position, which undoes the tap that opened the prompt.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import android.widget.ListView

class FacebookLoginDenyListener(private val shareListView: ListView, private val position: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        shareListView.setItemChecked(position, false)
    }
}
