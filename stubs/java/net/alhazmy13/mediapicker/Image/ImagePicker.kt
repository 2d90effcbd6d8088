/* Stand-in for MediaPicker's ImagePicker (see ../PickerActivity.kt). */
package net.alhazmy13.mediapicker.Image

import android.app.Activity
import net.alhazmy13.mediapicker.PickerActivity

/**
 * mode, debugging and online-image settings are ignored, and build only opens the gallery, never
 * the camera.
 */
class ImagePicker {
    enum class Mode { CAMERA_AND_GALLERY }

    class Builder(private val activity: Activity?) {
        private var multiple = false

        fun mode(mode: Mode) = this
        fun allowMultipleImages(allow: Boolean) = apply { multiple = allow }
        fun enableDebuggingMode(debug: Boolean) = this
        fun allowOnlineImages(allow: Boolean) = this
        fun build() = PickerActivity.start(activity, false, multiple, IMAGE_PICKER_REQUEST_CODE)
    }

    companion object {
        const val IMAGE_PICKER_REQUEST_CODE = 42141
        const val EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH"
    }
}
