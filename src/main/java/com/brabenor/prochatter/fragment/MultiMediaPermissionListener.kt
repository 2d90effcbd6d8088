/*
 * Continues addMultiMedia after Dexter has checked the camera and storage permissions. When all
 * are granted it shows the processing overlay and a dialog offering Image or Video; each button
 * starts the matching picker, and cancelling hides the overlay again.
 */
package com.brabenor.prochatter.fragment

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.brabenor.prochatter.R

class MultiMediaPermissionListener(private val fragment: HomeFragment): MultiplePermissionsListener {

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // Only a report with every permission granted continues; with any denial nothing is shown
        // and the overlay stays hidden.
        if (report?.areAllPermissionsGranted() as Boolean) {
            val animationRelativeLayout = fragment.requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout)
            animationRelativeLayout.visibility = View.VISIBLE
            val postStatusTextView = fragment.requireView().findViewById<TextView>(R.id.postStatusTextView)
            postStatusTextView.text = fragment.getString(R.string.processing_media)

            val mediaChoiceDialog = android.app.AlertDialog.Builder(fragment.activity)
            mediaChoiceDialog.setTitle(R.string.image_or_video)
            mediaChoiceDialog.setPositiveButton(R.string.image, ImageChoiceListener(fragment))
            mediaChoiceDialog.setNegativeButton(R.string.video, VideoChoiceListener(fragment))
            mediaChoiceDialog.setOnCancelListener(MediaCancelListener(fragment))
            val mediaChoiceAlertDialog = mediaChoiceDialog.create()
            mediaChoiceAlertDialog.show()
        }
    }

    /**
     * Continues the request without showing any rationale, so the system permission prompt appears
     * again.
     */
    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
        token?.continuePermissionRequest()
    }
}
