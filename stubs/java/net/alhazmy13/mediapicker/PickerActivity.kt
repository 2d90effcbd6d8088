/*
 * Stand-in for MediaPicker (net.alhazmy13.MediaPicker), which no public registry serves. The picker
 * screen asks the system for images or videos (the gallery), copies each chosen one into the app's
 * cache (cache/images or cache/videos) and returns their paths as an ArrayList<String> under
 * EXTRA_IMAGE_PATH or EXTRA_VIDEO_PATH. Only the members the app calls.
 */
package net.alhazmy13.mediapicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import java.io.File
import net.alhazmy13.mediapicker.Image.ImagePicker
import net.alhazmy13.mediapicker.Video.VideoPicker

/**
 * Launches one system pick, only on a fresh start. On return it collects the URIs from clipData,
 * else from data, and finishes cancelled if the pick failed or chose nothing.
 */
class PickerActivity : Activity() {
    private val video get() = intent.getBooleanExtra(EXTRA_VIDEO, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
                .setType(if (video) "video/*" else "image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra(EXTRA_MULTIPLE, false)), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uris = mutableListOf<Uri>()
        data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
        if (uris.isEmpty()) data?.data?.let { uris.add(it) }
        if (resultCode != RESULT_OK || uris.isEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            val folder = File(cacheDir, if (video) "videos" else "images").apply { mkdirs() }
            // A URI whose last segment has no dot is saved as picked-index plus its MIME type's
            // extension, e.g. picked-0.jpg for image/jpeg.
            val paths = uris.mapIndexed { i, uri ->
                val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.contains('.') }
                    ?: "picked-$i.${MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))}"
                val copy = File(folder, name)
                contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                copy.path
            }
            setResult(RESULT_OK, Intent().putExtra(if (video) VideoPicker.EXTRA_VIDEO_PATH else ImagePicker.EXTRA_IMAGE_PATH, ArrayList(paths)))
        }
        finish()
    }

    internal companion object {
        const val EXTRA_VIDEO = "video"
        const val EXTRA_MULTIPLE = "multiple"

        fun start(activity: Activity?, video: Boolean, multiple: Boolean, requestCode: Int) {
            activity!!.startActivityForResult(Intent(activity, PickerActivity::class.java)
                .putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_MULTIPLE, multiple), requestCode)
        }
    }
}
