/*
 * Handles the Image choice by building the image picker for camera and gallery with several images
 * allowed; the chosen paths return through HomeFragment.onActivityResult.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import net.alhazmy13.mediapicker.Image.ImagePicker

class ImageChoiceListener(private val fragment: HomeFragment): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        ImagePicker.Builder(fragment.activity)
            .mode(ImagePicker.Mode.CAMERA_AND_GALLERY)
            .allowMultipleImages(true)
            .enableDebuggingMode(true)
            .allowOnlineImages(true)
            .build()
    }
}
