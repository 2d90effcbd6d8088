/*
 * Handles the Video choice by building the video picker for camera and gallery. The path returns
 * through HomeFragment.onActivityResult, where correctMediaSelected accepts a video only on its
 * own.
 */
package com.brabenor.prochatter.fragment

import android.content.DialogInterface
import net.alhazmy13.mediapicker.Video.VideoPicker

class VideoChoiceListener(private val fragment: HomeFragment): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        VideoPicker.Builder(fragment.activity)
            .mode(VideoPicker.Mode.CAMERA_AND_GALLERY)
            .enableDebuggingMode(false)
            .build()
    }
}
