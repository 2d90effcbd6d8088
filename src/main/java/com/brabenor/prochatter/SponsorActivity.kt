/*
 * Lets the user create a sponsor or edit a stored one: name, logo, hashtag, mention, email and
 * which of these posts use. Edit mode is chosen by a sponsor name in the intent and loads that
 * sponsor from the Firebase database into the form. Saving runs as a fixed chain: validateFields
 * checks and tidies the form, ResizeBitmapTask shrinks the logo off the main thread, and
 * finishSave uploads it to Firebase Storage, then writes the sponsor once the download URL is
 * known. originalName and originalSponsor carry the loaded state through that chain so a rename
 * can replace the old entry.
 */
package com.brabenor.prochatter

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.util.deleteCustomSponsor
import com.brabenor.prochatter.util.getRealPathFromURI
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.removeByName
import com.brabenor.prochatter.util.saveCustomSponsor
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.updateAllSponsorsByName
import com.brabenor.prochatter.util.EXISTING_SPONSOR_NAMES_LIST_EXTRA
import com.brabenor.prochatter.util.SPONSOR_NAME_EXTRA

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference

import me.omidh.ripplevalidatoredittext.RVEValidatorFactory
import me.omidh.ripplevalidatoredittext.RippleValidatorEditText

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import net.alhazmy13.mediapicker.Image.ImagePicker

import timber.log.Timber

/**
 * Side length, in density-independent pixels, of the logo preview; onCreate turns it into
 * logoSizePixels.
 */
const val LOGO_SIZE_DIP = 80f

class SponsorActivity : AppCompatActivity() {

    /**
     * Logo source: a picked local file Uri, the stored download URL in edit mode, or null after
     * the delete button; validateFields refuses to save while it is null.
     */
    private var logoUri : Uri? = null
    /**
     * Holds the loaded sponsor in edit mode; each save replaces it with a new object built from
     * the form.
     */
    var customSponsor: CustomSponsor? = null
    /**
     * Name the sponsor had when loaded; finishSave compares it with the new name to detect a
     * rename and uses it to find the local copy and the posts to update. Stays empty in create
     * mode.
     */
    var originalName : String = ""
    /**
     * Keeps pointing at the loaded object after save assigns a new one to customSponsor, so the
     * old database entry can still be deleted on rename.
     */
    private var originalSponsor: CustomSponsor? = null

    private var logoSizePixels : Int = 0

    /**
     * True when the intent carried a sponsor name; it switches the extension lookup and the
     * post-save updates in finishSave, and skips the duplicate-name check.
     */
    var editMode = false

    /**
     * Names already in use, passed in by the caller in create mode only; validateFields rejects a
     * new sponsor whose name is in it.
     */
    private var existingNames = ArrayList<String>()

    /**
     * Scales the logo off the main thread and hands the bitmap to finishSave. The WeakReference
     * keeps a finished activity from being held; if it is gone, the result is dropped.
     */
    class ResizeBitmapTask(val activity : WeakReference<SponsorActivity>) : AsyncTask<Uri, Void, Bitmap>() {

        // Picasso's get() loads synchronously, hence the background thread; only uri[0] is used.
        // The bitmap fits inside 400x400 keeping its aspect and is never enlarged: 1200x800 comes
        // out about 400x267, 300x200 stays as it is.
        override fun doInBackground(vararg uri: Uri): Bitmap {
            return Picasso.get()
                .load(uri[0])
                .resize(400, 400)
                .onlyScaleDown()
                .centerInside()
                .get()
        }

        override fun onPostExecute(result: Bitmap?) {
            activity.get()?.finishSave(result!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sponsor)

        val sponsorName = intent.getStringExtra(SPONSOR_NAME_EXTRA)

        // A sponsor name in the intent means editing: the stored sponsor is read once from
        // "<uid>/sponsors/<name>" and fills the form.
        sponsorName?.let {
            editMode = true

            val db = FirebaseDatabase.getInstance()
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser!!
            val uid = user.uid
            val uidRef = db.getReference(uid)
            val defaultSponsorRef = uidRef.child(String.format("sponsors/%s", sponsorName))

            defaultSponsorRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    // A failed read closes the screen, since there is nothing to edit.
                    Timber.e("Error getting sponsor from DB: %s", databaseError.message)
                    finish()
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    customSponsor = dataSnapshot.getValue(CustomSponsor::class.java)
                    originalName = customSponsor!!.name
                    // originalSponsor shares this object; it keeps the loaded values because save
                    // assigns a new object to customSponsor rather than changing this one.
                    originalSponsor = customSponsor

                    findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).setText(customSponsor?.name)
                    // In edit mode logoUri holds the stored download URL, not a local file. So
                    // finishSave takes the extension from the URI path in that mode.
                    logoUri = Uri.parse(customSponsor?.imageUrl)

                    Picasso.get()
                        .load(logoUri)
                        .into(findViewById<ImageView>(R.id.sponsorLogoImageView))

                    findViewById<ImageView>(R.id.deleteImageView).visibility = View.VISIBLE

                    findViewById<RippleValidatorEditText>(R.id.hashtagEditText).setText(customSponsor?.hashtag)
                    findViewById<RippleValidatorEditText>(R.id.mentionEditText).setText(customSponsor?.twitterHandle)
                    findViewById<RippleValidatorEditText>(R.id.sponsorEmailEditText).setText(customSponsor?.email)

                    findViewById<AppCompatCheckBox>(R.id.emailPostsCheckBox).isChecked = customSponsor!!.shouldSendEmail

                    // Maps the stored action to a radio button; any value other than "hashtag" or
                    // "mention", null included, selects neither.
                    val postActionId = when (customSponsor?.postAction) {
                        "hashtag" -> R.id.hashtagRadioButton
                        "mention" -> R.id.mentionRadioButton
                        else -> R.id.neitherRadioButton
                    }

                    findViewById<RadioGroup>(R.id.postActionRadioGroup).check(postActionId)

                    findViewById<Button>(R.id.saveButton).setText(R.string.update_sponsor)
                }
            })
        } ?: kotlin.run {
            // Create mode needs the existing names from the caller; the !! throws if the extra is
            // missing.
            existingNames = intent.getStringArrayListExtra(EXISTING_SPONSOR_NAMES_LIST_EXTRA)!!
        }

        // Converts 80 dp to whole pixels for this screen, e.g. density 2.0 gives 160; toInt drops
        // any fraction.
        logoSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LOGO_SIZE_DIP, resources.displayMetrics).toInt()

        findViewById<ImageView>(R.id.sponsorLogoImageView).setOnClickListener {
            // request camera permission
            Dexter.withActivity(this)
                .withPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // Goes straight on to the system prompt without showing an explanation.
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // The picker opens only if both camera and storage permissions are
                        // granted; otherwise the tap does nothing visible. The picked path comes
                        // back in onActivityResult.
                        if (report?.areAllPermissionsGranted() as Boolean) {
                            // open the image picker
                            ImagePicker.Builder(this@SponsorActivity)
                                .mode(ImagePicker.Mode.CAMERA_AND_GALLERY)
                                .allowMultipleImages(false)
                                .enableDebuggingMode(false)
                                .allowOnlineImages(false)
                                .build()
                        }
                    }
                }).check()
        }

        // With logoUri cleared, validateFields blocks saving until another image is picked.
        findViewById<ImageView>(R.id.deleteImageView).setOnClickListener {
            findViewById<ImageView>(R.id.sponsorLogoImageView).setImageResource(R.drawable.ic_menu_camera)
            findViewById<ImageView>(R.id.deleteImageView).visibility = View.GONE
            logoUri = null
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {

            // Nothing is uploaded unless every check passes; then the saving overlay is shown and
            // ResizeBitmapTask starts the rest of the chain.
            if(validateFields()) {
                val sponsorEmail = findViewById<RippleValidatorEditText>(R.id.sponsorEmailEditText).text.toString()
                val shouldSendEmail = findViewById<AppCompatCheckBox>(R.id.emailPostsCheckBox).isChecked

                // A fresh object is built on every save. imageUrl and logoExtension are filled in
                // later by finishSave, after the upload.
                customSponsor = CustomSponsor(sponsorEmail, shouldSendEmail)

                customSponsor!!.name = findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.toString()
                customSponsor!!.hashtag = findViewById<RippleValidatorEditText>(R.id.hashtagEditText).text.toString()
                customSponsor!!.twitterHandle = findViewById<RippleValidatorEditText>(R.id.mentionEditText).text.toString()
                customSponsor!!.postAction = getPostAction()

                findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.postStatusTextView).setText(R.string.saving_sponsor)

                // resize and continue
                ResizeBitmapTask(WeakReference(this)).execute(logoUri)
            }
        }

        findViewById<RippleValidatorEditText>(R.id.sponsorEmailEditText)
            .addValidator(RVEValidatorFactory.getValidator(1, getString(R.string.email_format), null))

        findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText)
            .addValidator(RVEValidatorFactory.getValidator(2, getString(R.string.name_required), null))
    }

    /**
     * Uploads the resized logo to Storage at "<uid>/sponsorLogos/<name>.<ext>", then, once the
     * download URL is known, writes the sponsor and closes. Runs on the main thread from
     * onPostExecute.
     */
    private fun finishSave(smallBm: Bitmap) {

        // upload image and get URL
        val storage = FirebaseStorage.getInstance()

        // The extension is the text after the last dot: a path ending "Acme.png" gives "png". With
        // no dot, lastIndexOf gives -1, so the whole path is used. Create mode takes the real file
        // path from getRealPathFromURI.
        val fileExtension = if(editMode) {
            logoUri?.path?.substring(logoUri!!.path!!.lastIndexOf('.') + 1)
        } else {
            getRealPathFromURI(logoUri!!).let {
                it.substring(it.lastIndexOf('.') + 1)
            }
        }

        // create a storage reference from our app
        val storageRef = storage.reference

        // Create a reference to the logo file
        val sponsorRef = storageRef

            .child(String.format("%s/sponsorLogos/%s.%s", FirebaseAuth.getInstance().currentUser!!.uid, customSponsor!!.name, fileExtension))

        val baos = ByteArrayOutputStream()
        // The bytes are always JPEG at quality 100, whatever extension the storage name gets.
        smallBm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val bytes = baos.toByteArray()

        val uploadTask = sponsorRef.putBytes(bytes)
        // A failed upload is only logged; the saving overlay stays visible and the activity stays
        // open.
        uploadTask.addOnFailureListener {
            // Handle unsuccessful uploads
            Timber.e("Upload of logo failed.")
        }.addOnSuccessListener {
            // The download URL takes a second async request after the upload; all database writes
            // wait for it so the saved sponsor carries a usable imageUrl.
            it.metadata?.reference?.downloadUrl?.addOnSuccessListener {
                customSponsor!!.imageUrl = it.toString()

                findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.GONE

                Timber.i("File uploaded to: %s", customSponsor!!.imageUrl)

                // delete old sponsor if name changed
                if(editMode && customSponsor?.name != originalName) {
                    // Uses originalSponsor, since customSponsor now holds the new values; the old
                    // entry goes before the new one is saved.
                    deleteCustomSponsor(originalSponsor!!)
                }

                customSponsor?.logoExtension = fileExtension!!

                // save back to db
                saveCustomSponsor(customSponsor!!)

                // Both updates are keyed by originalName so a rename is followed; a new sponsor
                // skips them.
                if(editMode) {
                    // replace local copy
                    userSettings?.sponsorList!!.removeByName(originalName)
                    userSettings?.sponsorList!!.add(customSponsor!!)

                    saveUserSettings()

                    // update the posts for this sponsor
                    updateAllSponsorsByName(originalName, customSponsor!!)
                }

                // Reached only on the success path, after all writes have been issued.
                finish()
            }
        }
    }

    /**
     * Mention wins over hashtag: mention checked gives "mention", else hashtag checked gives
     * "hashtag", else "neither".
     */
    private fun getPostAction() : String {
        val action = if (findViewById<RadioButton>(R.id.hashtagRadioButton).isChecked) {
            "hashtag"
        } else {
            "neither"
        }
        return if (findViewById<RadioButton>(R.id.mentionRadioButton).isChecked) {
            "mention"
        } else {
            action
        }
    }

    /**
     * Checks run in order and the first failure shows a Snackbar and returns false. The prefix and
     * trim edits at the start are written back to the fields even when a later check fails.
     */
    private fun validateFields() : Boolean {
        // fix hashtag
        if (findViewById<RippleValidatorEditText>(R.id.hashtagEditText).text.isNotEmpty() &&
            !findViewById<RippleValidatorEditText>(R.id.hashtagEditText).text.toString().startsWith("#"))
        {
            // E.g. "sale" becomes "#sale"; an empty field stays empty.
            findViewById<RippleValidatorEditText>(R.id.hashtagEditText)
                .setText(String.format("#%s", findViewById<RippleValidatorEditText>(R.id.hashtagEditText).text.toString()))
        }

        // fix mention
        if (findViewById<RippleValidatorEditText>(R.id.mentionEditText).text.isNotEmpty() &&
            !findViewById<RippleValidatorEditText>(R.id.mentionEditText).text.toString().startsWith("@"))
        {
            // E.g. "brand" becomes "@brand".
            findViewById<RippleValidatorEditText>(R.id.mentionEditText)
                .setText(String.format("@%s", findViewById<RippleValidatorEditText>(R.id.mentionEditText).text.toString()))
        }

        // remove white space
        findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).setText(
            findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.toString().trim()
        )

        // Checked after trimming, so a name of only spaces counts as empty.
        if(findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.isEmpty()) {
            Snackbar
                .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.name_required, Snackbar.LENGTH_LONG)
                .show()
            return false
        }

        // check name against invalid characters
        if(findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.contains('.') ||
            findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.contains('#') ||
            findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.contains('$') ||
            findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.contains('[') ||
            findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.contains(']')
            ) {

            // The name is used as a child key in the database path, and Firebase Realtime Database
            // keys can't contain . # $ [ or ].
            Snackbar
                .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.invalid_firebase_char, Snackbar.LENGTH_LONG)
                .show()
            return false
        }

        // validate hashtag and handle
        if(findViewById<RadioButton>(R.id.hashtagRadioButton).isChecked &&
            findViewById<RippleValidatorEditText>(R.id.hashtagEditText).text.isEmpty()) {
            // A chosen action needs its matching text; the other field may stay empty.
            Snackbar
                .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.empty_hashtag, Snackbar.LENGTH_LONG)
                .show()
            return false
        }

        if(findViewById<RadioButton>(R.id.mentionRadioButton).isChecked &&
            findViewById<RippleValidatorEditText>(R.id.mentionEditText).text.isEmpty()) {
            Snackbar
                .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.empty_mention, Snackbar.LENGTH_LONG)
                .show()
            return false
        }

        // validate logo image
        if(logoUri == null) {
            Snackbar
                .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.empty_logo, Snackbar.LENGTH_LONG)
                .show()
            return false
        }

        // validate not the same as another
        if(!editMode) {
            // Exact, case-sensitive match against the caller's list; editing skips this, so the
            // current name isn't flagged as taken.
            if(existingNames.contains(findViewById<RippleValidatorEditText>(R.id.sponsorNameEditText).text.toString())) {
                Snackbar
                    .make(findViewById<ViewGroup>(android.R.id.content).getChildAt(0), R.string.sponsor_exists, Snackbar.LENGTH_LONG)
                    .show()
                return false
            }
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE
            && resultCode == RESULT_OK && data != null
        ) {
            // Only the first path is used, as the picker allows one image. This replaces any
            // loaded URL with a local file Uri, whose path finishSave still reads the extension
            // from in edit mode.
            val paths = data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_PATH) as List<String>
            logoUri = Uri.fromFile(File(paths[0]))
            // The preview fits the logoSizePixels box and is never enlarged.
            Picasso.get()
                .load(logoUri)
                .resize(logoSizePixels, logoSizePixels)
                .onlyScaleDown()
                .centerInside()
                .into(findViewById<ImageView>(R.id.sponsorLogoImageView))

            findViewById<ImageView>(R.id.deleteImageView).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        // Leaving needs confirmation; Yes runs the normal back handling, No only closes the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.changes_lost)
            .setPositiveButton(R.string.yes) { _, _ ->
                super.onBackPressed()
            }
            .setNegativeButton(R.string.no, null)
            .create()
            .show()
    }
}
