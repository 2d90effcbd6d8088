/*
 * Handles the No button of the page prompt by unchecking the Facebook page row that the tap had
 * just checked.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import android.widget.ListView

class SelectPageDenyListener(private val shareListView: ListView, private val position: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        shareListView.setItemChecked(position, false)
    }
}
