/*
 * When the image or video choice dialog is cancelled without a choice, hides the processing
 * overlay that MultiMediaPermissionListener showed, leaving the form usable again.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import com.brabenor.prochatter.R

class MediaCancelListener(private val fragment: HomeFragment): DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        val animationRelativeLayout = fragment.requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout)
        animationRelativeLayout.visibility = View.GONE
    }
}
