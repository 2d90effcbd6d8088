/* Stand-in for MediaPicker's VideoPicker (see ../PickerActivity.kt). */
package net.alhazmy13.mediapicker.Video

import android.app.Activity
import net.alhazmy13.mediapicker.PickerActivity

class VideoPicker {
    enum class Mode { CAMERA_AND_GALLERY }

    class Builder(private val activity: Activity?) {
        /**
         * This stub ignores the mode; MediaPicker's builder keeps it.
         */
        fun mode(mode: Mode) = this
        fun enableDebuggingMode(debug: Boolean) = this
        fun build() = PickerActivity.start(activity, true, false, VIDEO_PICKER_REQUEST_CODE)
    }

    companion object {
        const val VIDEO_PICKER_REQUEST_CODE = 53213
        const val EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH"
    }
}
