/*
 * Hosts the post composer, where the user writes text, picks sponsors, share targets and up to
 * four photos or one video, then submits. onViewCreated wires the buttons and lists to three
 * shared collections (selectedShareItems, selectedSponsors, selectedMultiMedia), which the
 * dialogs, the recycler adapters and the saved state all read and write. submitPost validates the
 * post, then hands it to PCService along with a Firebase ID token. Results come back through
 * postResponse, which chains the Facebook share dialog and then the Instagram hand-off before it
 * shows success. waitingForInstagram and facebookPostComplete carry that chain across callbacks
 * and onResume.
 */
package com.brabenor.prochatter.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareMediaContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.ShareVideo
import com.facebook.share.widget.ShareDialog
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.karumi.dexter.Dexter
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R
import com.brabenor.prochatter.adapter.MultimediaRecyclerAdapter
import com.brabenor.prochatter.adapter.PostToRecyclerAdapter
import com.brabenor.prochatter.adapter.ShareListAdapter
import com.brabenor.prochatter.adapter.SponsorListAdapter
import com.brabenor.prochatter.adapter.SponsorRecyclerAdapter
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.model.PostResponse
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.model.facebook
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.model.getShareItemListFromNames
import com.brabenor.prochatter.model.getShareItemNamesAsList
import com.brabenor.prochatter.model.getSponsorListFromNames
import com.brabenor.prochatter.model.getSponsorNamesAsList
import com.brabenor.prochatter.model.instagram
import com.brabenor.prochatter.model.twitter
import com.brabenor.prochatter.service.PCService
import com.brabenor.prochatter.util.addHashtags
import com.brabenor.prochatter.util.allShareItems
import com.brabenor.prochatter.util.isLoggedInToFacebook
import com.brabenor.prochatter.util.isLoggedInToProChatter
import com.brabenor.prochatter.util.isLoggedInToTwitter
import com.brabenor.prochatter.util.isVideo
import com.brabenor.prochatter.util.isVideoFile
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.videoLength
import com.brabenor.prochatter.util.FIREBASE_TOKEN
import com.brabenor.prochatter.util.INSTAGRAM_PACKAGE_NAME
import com.brabenor.prochatter.util.INSTAGRAM_RESPONSE
import com.brabenor.prochatter.util.PROCHATTRR_POST_ID_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_SHARE_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_TEXT_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_STATUS_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA
import com.twitter.twittertext.TwitterTextParser
import net.alhazmy13.mediapicker.Image.ImagePicker
import net.alhazmy13.mediapicker.Video.VideoPicker
import timber.log.Timber
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Upper bound on attached media items. canAddMoreMedia disables the add button once this count is
 * reached, and correctMediaSelected allows at most this many photos through its size < 5 test.
 */
const val MAX_PICTURES = 4

/**
 * Implements the three adapters' click listeners so that tapping any chip reopens the matching
 * picker dialog. It also implements the settings interface, so settingsUpdate can repopulate the
 * form.
 */
class HomeFragment : Fragment(),
    SponsorRecyclerAdapter.OnSponsorClickedListener,
    MultimediaRecyclerAdapter.OnMediaClickedListener,
    PostToRecyclerAdapter.OnShareItemClickedListener,
    ProChattrrSettingsFragment {

    /**
     * Insertion-ordered sets, so chips and saved name lists keep the order items were picked in,
     * and adding a duplicate is ignored.
     */
    private val selectedShareItems: MutableSet<ShareItem> = LinkedHashSet()
    private val selectedSponsors: MutableSet<Sponsor> = LinkedHashSet()
    /**
     * File URIs of the chosen media. saveState and submitPost cast it to ArrayList; that cast
     * holds because the list is created as one and the val is never reassigned.
     */
    private val selectedMultiMedia: MutableList<Uri> = ArrayList()
    /**
     * Public because the login and page prompt listeners dismiss it before they switch screens.
     */
    var shareItemDialog: AlertDialog? = null
    /**
     * Set by FacebookShareCallback once the share dialog returns. While it is false and facebook
     * is selected, postResponse opens the share dialog instead of finishing.
     */
    var facebookPostComplete: Boolean = false
    private var sponsorItemDialog: AlertDialog? = null
    /**
     * One callback manager shared by the Facebook login and share flows; onActivityResult forwards
     * every non-picker result to it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * True from postToInstagram until the next postResponse resets it. While it is true, every
     * onResume re-enters postResponse with INSTAGRAM_RESPONSE.
     */
    private var waitingForInstagram = false
    /**
     * Post id for the Instagram update request; it is set back to -1 once the token request
     * completes.
     */
    private var instagramPostId: Long = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.post_fragment, container, false)
    }

    /**
     * Order matters here. populateFromUserSettings runs last because it calls notifyDataSetChanged
     * through adapter!! on the recyclers, whose adapters are only assigned above.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.postButton).setOnClickListener {
            // The post is only submitted when every check passes; a failed check has already shown
            // its own snackbar.
            if (validatePostDetails()) {
                submitPost()
            }
        }
        // Recounts the tweet length after every edit, so the counter always matches the text.
        requireView().findViewById<EditText>(R.id.postEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                updateTwitterCount()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        requireView().findViewById<RecyclerView>(R.id.sponsorRecyclerView).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter = SponsorRecyclerAdapter(selectedSponsors, this)
        requireView().findViewById<RecyclerView>(R.id.multimediaRecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.multimediaRecyclerView).adapter = MultimediaRecyclerAdapter(selectedMultiMedia, this)
        requireView().findViewById<RecyclerView>(R.id.postToRecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.postToRecyclerView).adapter = PostToRecyclerAdapter(selectedShareItems, this)

        // The floating button and the surrounding section both open the same dialog; the same
        // pattern repeats for media and sponsors.
        requireView().findViewById<FloatingActionButton>(R.id.addShareFAB).setOnClickListener { addShare() }
        requireView().findViewById<RelativeLayout>(R.id.shareWithRelativeLayout).setOnClickListener { addShare() }
        requireView().findViewById<FloatingActionButton>(R.id.addMediaFAB).setOnClickListener { addMultiMedia() }
        requireView().findViewById<RelativeLayout>(R.id.mediaRelativeLayout).setOnClickListener { addMultiMedia() }
        requireView().findViewById<FloatingActionButton>(R.id.addSponsorFAB).setOnClickListener { addSponsor() }
        requireView().findViewById<RelativeLayout>(R.id.sponsorRelativeLayout).setOnClickListener { addSponsor() }

        populateFromUserSettings()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Also refreshes the count, because the sponsor list changes the text that is measured.
     */
    override fun settingsUpdate() { populateFromUserSettings(); updateTwitterCount(); }

    /**
     * Restores what saveState wrote, using the same keys, so it must run after onViewCreated has
     * set up the view and adapters. A bundle without photoUris throws at the !!. Media is appended
     * to whatever selectedMultiMedia already holds.
     */
    fun loadState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { state ->
            requireView().findViewById<EditText>(R.id.postEditText).setText(state.getString("postText"))
            updateSponsorsFromList(getSponsorListFromNames(state.getStringArrayList("sponsorNames")))
            updateShareItemFromList(getShareItemListFromNames(state.getStringArrayList("shareItemNames")))
            val list = state.getParcelableArrayList<Uri>("photoUris")!!
            updateMultimediaFromList(list)
        }
    }

    /**
     * Resets the form to the saved defaults only when settings exist and MainActivity reports that
     * the user has not changed them; otherwise the current choices are kept. The saved sponsorList
     * and shareItemList must be non-null, or the !! throws.
     */
    private fun populateFromUserSettings() {
        userSettings?.let {
            if(!(activity as MainActivity).userChangedSettings()) {
                updateSponsorsFromList(userSettings?.sponsorList!!)
                updateShareItemFromList(userSettings?.shareItemList!!)
                requireView().findViewById<EditText>(R.id.postEditText).setText("")
                // Clears the list and then passes that same now-empty list. The loop therefore
                // adds nothing, and the call only refreshes the adapter and re-enables the add
                // button.
                selectedMultiMedia.clear()
                updateMultimediaFromList(selectedMultiMedia)
            }
        }
    }

    /**
     * Measures the text as it would be posted, with sponsor names passed through addHashtags, and
     * shows its weighted length. The counter turns red only when the text is not a valid tweet and
     * Twitter is a target; otherwise it is dark gray.
     */
    private fun updateTwitterCount() {
        val bodyText = requireView().findViewById<EditText>(R.id.postEditText)
        val twitterResults = TwitterTextParser.parseTweet(bodyText.text.toString().addHashtags(getSponsorNamesAsList(selectedSponsors)))
        requireView().findViewById<TextView>(R.id.twitterCountTextView).text = String.format(Locale.US, getString(R.string.char_count), twitterResults.weightedLength)

        if (!twitterResults.isValid && selectedShareItems.contains(twitter)) { requireView().findViewById<TextView>(R.id.twitterCountTextView).setTextColor(Color.RED) }
        else { requireView().findViewById<TextView>(R.id.twitterCountTextView).setTextColor(Color.DKGRAY) }
    }

    /**
     * Appends rather than replaces, so callers that want a reset clear selectedMultiMedia first.
     * After the append it refreshes the thumbnails and re-evaluates the add button.
     */
    private fun updateMultimediaFromList(list: List<Uri>) {
        for (uri in list) { selectedMultiMedia.add(uri) }
        requireView().findViewById<RecyclerView>(R.id.multimediaRecyclerView).adapter!!.notifyDataSetChanged()
        requireView().findViewById<FloatingActionButton>(R.id.addMediaFAB).isEnabled = canAddMoreMedia()
    }

    /**
     * Replaces the selected targets with the given list, keeping the list's order and dropping
     * duplicates; the sponsor version below works the same way.
     */
    private fun updateShareItemFromList(list: List<ShareItem>) {
        selectedShareItems.clear()
        requireView().findViewById<RecyclerView>(R.id.postToRecyclerView).adapter!!.notifyDataSetChanged()
        for (shareItem in list) { selectedShareItems.add(shareItem) }
        requireView().findViewById<RecyclerView>(R.id.postToRecyclerView).adapter!!.notifyDataSetChanged()
    }

    private fun updateSponsorsFromList(list: List<Sponsor>) {
        selectedSponsors.clear()
        requireView().findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter!!.notifyDataSetChanged()
        for (sponsor in list) { selectedSponsors.add(sponsor) }
        requireView().findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter!!.notifyDataSetChanged()
    }

    /**
     * Opens a multi-choice list of sponsors. It first marks the form as user-changed in
     * homeFragmentState so that populateFromUserSettings will not overwrite it. selectedSponsors
     * only changes when Done is pressed; dismissing the dialog leaves it untouched.
     */
    private fun addSponsor() {
        (activity as MainActivity).homeFragmentState.putBoolean("userChangedSettings", true)
        val fam = requireView().findViewById<FloatingActionsMenu>(R.id.addFAM)
        // Collapses the floating action menu if it is expanded before the dialog opens.
        if (fam.isExpanded) requireView().findViewById<FloatingActionsMenu>(R.id.addFAM).collapse()
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val rootView = inflater.inflate(R.layout.list_view_dialog, null)
        builder.setView(rootView)
        val listView: ListView = rootView.findViewById(R.id.dialogListView)
        listView.setMultiChoiceModeListener(SponsorActionModeListener())
        // Each tap flips the row's checked state through SponsorItemClickListener; Done reads the
        // final states from checkedItemPositions.
        listView.onItemClickListener = SponsorItemClickListener(listView)
        val adapter = SponsorListAdapter(requireActivity(), R.layout.image_text_list_item, selectedSponsors, listView)
        listView.adapter = adapter
        // On Done, the checked rows replace selectedSponsors and the chips are refreshed. The
        // tweet count is redone because sponsor names are part of the measured text.
        builder.setPositiveButton(R.string.done) { _, _ ->
            val checkedPositions = listView.checkedItemPositions
            val selected: MutableList<Sponsor> = ArrayList()
            for (i in 0 until checkedPositions.size()) {
                if (checkedPositions.valueAt(i)) selected.add(adapter.getItem(i))
            }

            selectedSponsors.clear()
            selectedSponsors.addAll(selected)
            adapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter!!.notifyDataSetChanged()
            updateTwitterCount()

        }
        adapter.setSelected()
        sponsorItemDialog = builder.create()
        sponsorItemDialog?.show()
    }

    /**
     * Refuses with a snackbar once the media limit is reached. Otherwise it marks the form as
     * changed and asks for camera and storage permissions through Dexter;
     * MultiMediaPermissionListener then offers the choice between image and video.
     */
    private fun addMultiMedia() {
        if (!canAddMoreMedia()) {
            Snackbar.make(requireView(), getString(R.string.error_max_media), Snackbar.LENGTH_LONG).show()
        } else {
            (activity as MainActivity).homeFragmentState.putBoolean("userChangedSettings", true)
            val fam = requireView().findViewById<FloatingActionsMenu>(R.id.addFAM)
            if (fam.isExpanded) requireView().findViewById<FloatingActionsMenu>(R.id.addFAM).collapse()
            Dexter.withActivity(requireActivity()).withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(MultiMediaPermissionListener(this)).check()
        }
    }

    /**
     * Follows the same pattern as addSponsor but over allShareItems. ShareItemClickListener adds
     * login and page prompts when a target is checked.
     */
    private fun addShare() {
        (activity as MainActivity).homeFragmentState.putBoolean("userChangedSettings", true)
        val fam = requireView().findViewById<FloatingActionsMenu>(R.id.addFAM)
        if (fam.isExpanded) requireView().findViewById<FloatingActionsMenu>(R.id.addFAM).collapse()
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val rootView = inflater.inflate(R.layout.list_view_dialog, null)
        builder.setView(rootView)
        val listView: ListView = rootView.findViewById(R.id.dialogListView)
        listView.setMultiChoiceModeListener(ShareActionModeListener())
        val adapter = ShareListAdapter(requireActivity(), R.layout.image_text_list_item, allShareItems, selectedShareItems, listView)
        listView.adapter = adapter
        listView.onItemClickListener = ShareItemClickListener(this, listView)

        builder.setPositiveButton(R.string.done) { _, _ ->
            val checkedPositions = listView.checkedItemPositions
            val selected: MutableList<ShareItem> = ArrayList()
            // Row i is allShareItems[i], because the adapter is built from that list. Keys missing
            // from checkedItemPositions read as false, so untouched rows are left out.
            for (i in allShareItems.indices) if (checkedPositions[i]) selected.add(adapter.getItem(i))

            selectedShareItems.clear()
            selectedShareItems.addAll(selected)
            adapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.postToRecyclerView).adapter!!.notifyDataSetChanged()
        }
        adapter.setSelected()
        // Kept in the field so the login and page prompt listeners can dismiss it.
        shareItemDialog = builder.create()
        shareItemDialog?.show()
    }

    /**
     * Tapping a sponsor chip reopens the sponsor dialog rather than removing the sponsor; share
     * chips below behave the same.
     */
    override fun onSponsorClicked(sponsor: Sponsor) { addSponsor() }

    override fun onShareItemClicked(shareItem: ShareItem) { addShare() }

    /**
     * Tapping a thumbnail removes the first equal URI, then re-enables the add button if there is
     * room again.
     */
    override fun onMediaClicked(uri: Uri) {
        selectedMultiMedia.remove(uri)
        requireView().findViewById<RecyclerView>(R.id.multimediaRecyclerView).adapter!!.notifyDataSetChanged()
        requireView().findViewById<FloatingActionButton>(R.id.addMediaFAB).isEnabled = canAddMoreMedia()
    }

    /**
     * Returns false once any URI string contains "video", because a video must be the only item,
     * or once four items are chosen. Examples: 3 photos gives true; 4 photos gives false; 1 video
     * gives false.
     */
    private fun canAddMoreMedia(): Boolean = !selectedMultiMedia.any { it.toString().contains("video") } && selectedMultiMedia.size < MAX_PICTURES

    /**
     * Runs its checks in order and stops at the first failure, each with its own snackbar. The
     * checks are non-empty text, sign-in, tweet validity when Twitter is a target, Facebook login,
     * a chosen Facebook page, Twitter login, Instagram installed, at least one media item, and for
     * Instagram no video whose videoLength is over 60.
     */
    private fun validatePostDetails(): Boolean {
        val bodyText = requireView().findViewById<EditText>(R.id.postEditText)
        if (bodyText.text.toString().isEmpty()) { Snackbar.make(requireView(), getString(R.string.error_empty_post), Snackbar.LENGTH_LONG).show(); return false
        } else if (!isLoggedInToProChatter()) { Snackbar.make(requireView(), getString(R.string.error_please_log_in), Snackbar.LENGTH_LONG).show(); return false }
        if (selectedShareItems.contains(twitter)) {
            val twitterText = requireView().findViewById<EditText>(R.id.postEditText)
            if (!TwitterTextParser.parseTweet(twitterText.text.toString().addHashtags(getSponsorNamesAsList(selectedSponsors))).isValid) {
                Snackbar.make(requireView(), R.string.error_twitter_char, Snackbar.LENGTH_LONG).show(); return false }
        }
        if (selectedShareItems.contains(facebook)) {
            if (!isLoggedInToFacebook()) { Snackbar.make(requireView(), R.string.error_no_facebook, Snackbar.LENGTH_LONG).show(); return false }
        }
        if (selectedShareItems.contains(facebookPage)) {
            if (userSettings?.selectedFacebookPage == null) {
                Snackbar.make(requireView(), R.string.error_no_facebook_page, Snackbar.LENGTH_LONG).show(); return false }
        }
        if (selectedShareItems.contains(twitter)) {
            if (!isLoggedInToTwitter()) { Snackbar.make(requireView(), R.string.error_no_twitter, Snackbar.LENGTH_LONG).show(); return false }
        }
        if (selectedShareItems.contains(instagram)) {
            if (!instagramInstalled()) { Snackbar.make(requireView(), R.string.error_no_instagram, Snackbar.LENGTH_LONG).show(); return false }
        }
        if (selectedMultiMedia.size == 0) {
            Snackbar.make(requireView(), R.string.error_no_image, Snackbar.LENGTH_LONG).show(); return false }

        if (selectedShareItems.contains(instagram)) {
            // Every selected item is checked before the method decides.
            var valid = true
            for (uri in selectedMultiMedia) {
                if (isVideoFile(uri)) {
                    if (uri.videoLength(requireActivity()) > 60) {
                        Snackbar.make(requireView(), R.string.instagram_video_too_long, Snackbar.LENGTH_LONG).show(); valid = false
                    }
                }
            }
            if (!valid) { return false }
        }

        return true
    }

    /**
     * Instagram counts as installed when its package info resolves; getPackageInfo throws
     * NameNotFoundException when the package is absent.
     */
    private fun instagramInstalled(): Boolean {
        return try { activity?.packageManager?.getPackageInfo(INSTAGRAM_PACKAGE_NAME, PackageManager.GET_ACTIVITIES); true }
        catch (e: PackageManager.NameNotFoundException) { false }
    }

    /**
     * Works in two phases. If posting to a Facebook page lacks publish_pages on the current access
     * token, it requests that permission and calls itself again on login success; cancelling or an
     * error abandons the submit. Otherwise it fetches the ID token and enqueues the post.
     */
    private fun submitPost() {
        val neededPermissions: MutableList<String> = java.util.ArrayList()
        if (selectedShareItems.contains(facebookPage)) { neededPermissions.add("publish_pages") }

        val permissionsNeeded: MutableList<String> = java.util.ArrayList()
        for (permission in neededPermissions) {
            val accessToken = AccessToken.getCurrentAccessToken()
            // Example: with facebookPage selected and a token granted only public_profile,
            // permissionsNeeded becomes [publish_pages] and the login path runs.
            if (!accessToken.permissions.contains(permission)) { permissionsNeeded.add(permission) }
        }

        if (permissionsNeeded.isNotEmpty()) {
            // Registered on the shared callbackManager; the login result reaches it through the
            // else branch of onActivityResult.
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) { submitPost() }
                override fun onCancel() {}
                override fun onError(exception: FacebookException) {}
            })
            LoginManager.getInstance().logInWithPublishPermissions(this, permissionsNeeded)
        } else {
            val firebaseAuth = FirebaseAuth.getInstance()
            // A signed-in Firebase user is required here, or the !! throws.
            val currentUser: FirebaseUser = firebaseAuth.currentUser!!

            currentUser.getIdToken(false).addOnCompleteListener(OnCompleteListener { task: Task<GetTokenResult> ->
                if (task.isSuccessful) {
                    // Copies the final text, with sponsor hashtags, to the clipboard before the
                    // upload starts.
                    val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("prochattrrPost", requireView().findViewById<EditText>(R.id.postEditText).text.toString().addHashtags(getSponsorNamesAsList(selectedSponsors)))
                    clipboard.setPrimaryClip(clip)

                    // Shows the progress overlay; postResponse hides it on failure or success.
                    requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.VISIBLE

                    val postContent = requireView().findViewById<EditText>(R.id.postEditText).text.toString().addHashtags(getSponsorNamesAsList(selectedSponsors)).replace(
                        "/[\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\u1f300-\u1f64F]|[\u1f680-\u1f6fF]/g", "")

                    val postIntent = Intent()
                    // The extras carry the trimmed text, the token, the sponsor and target names
                    // and the media URIs, and the action tells PCService this is a new post.
                    postIntent.putExtra(PROCHATTRR_SERVICE_POST_TEXT_EXTRA, postContent.trim())
                    postIntent.putExtra(FIREBASE_TOKEN, task.result?.token)
                    postIntent.putStringArrayListExtra(PROCHATTRR_SERVICE_POST_SPONSORS_EXTRA, getSponsorNamesAsList(selectedSponsors))
                    postIntent.putStringArrayListExtra(PROCHATTRR_SERVICE_POST_SHARE_EXTRA, getShareItemNamesAsList(selectedShareItems))
                    postIntent.putParcelableArrayListExtra(PROCHATTRR_SERVICE_POST_MULTIMEDIA_EXTRA, selectedMultiMedia as java.util.ArrayList<Uri>)
                    postIntent.action = PROCHATTRR_SERVICE_ACTION_POST

                    PCService.enqueueWork(requireActivity(), postIntent)
                } else { Timber.e("Error getting token") }
            })
        }
    }

    /**
     * Drives the chain that follows a submit. A message other than the two special strings counts
     * as failure: both flags are reset and the error is shown. Otherwise, if facebook is selected
     * and facebookPostComplete is false, it opens the Facebook share; next, if instagram is
     * selected, it opens the Instagram hand-off; otherwise it shows success. Example: with
     * facebook and instagram selected and a reply with no message, the Facebook share opens, its
     * callback re-enters here and opens the Instagram prompt, and onResume re-enters again to
     * reach success.
     */
    fun postResponse(response : PostResponse?) {
        // Declared before the button handlers so they can dismiss the dialog that is built
        // afterwards.
        var postDialog: AlertDialog? = null
        val isFacebook = selectedShareItems.contains(facebook) && !facebookPostComplete
        val isInstagram = selectedShareItems.contains(instagram)

        // "Failed because of Testing" is handled like no message, so it goes down the success
        // chain.
        if (response?.message != null && response.message != "Failed because of Testing" && response.message != INSTAGRAM_RESPONSE) {
            waitingForInstagram = false
            facebookPostComplete = false
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(R.string.post_failed)

            val error: String = String.format(requireActivity().getString(R.string.post_failed_description), response.message)

            builder.setMessage(error)
            builder.setMessage(R.string.post_failed_description_release)
            builder.setPositiveButton(R.string.ok) { _, _ -> if (postDialog?.isShowing == true) postDialog?.dismiss() }

            // The error is stored in userSettings.lastError, creating settings if there are none;
            // this branch does not call saveUserSettings.
            if (userSettings == null) { userSettings = FirebaseUserSettings(lastError = response.message) }
            else { userSettings?.lastError = response.message }

            postDialog = builder.create()
            postDialog.show()
            requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.GONE
            Snackbar.make(requireView(), response.message, Snackbar.LENGTH_LONG).show()

        } else {
            if (response?.message != INSTAGRAM_RESPONSE && isFacebook) {
                val rootView = layoutInflater.inflate(R.layout.prompt_with_checkbox_dialog, null)
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.facebook_title)
                rootView.findViewById<TextView>(R.id.textView).text = getString(R.string.facebook_message)
                builder.setView(rootView)
                builder.setCancelable(false)
                val dontShowCheckBox: CheckBox = rootView.findViewById(R.id.showAgainCheckBox)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    if (dontShowCheckBox.isChecked) {
                        if (userSettings == null) { userSettings = FirebaseUserSettings() }
                        userSettings!!.showFacebookMessage = false
                        Timber.d("a")
                        saveUserSettings()
                    }
                    if (postDialog?.isShowing == true) postDialog?.dismiss()
                    // Requires the reply to carry a numeric id. The same id later tags the
                    // Facebook update in TokenCompleteListener.
                    postToFacebook(response!!.id.toLong())
                }
                postDialog = builder.create()
                // The explanatory prompt shows until the user ticks its checkbox once; after that
                // the share opens directly.
                if (userSettings == null || userSettings!!.showFacebookMessage) { postDialog.show() }
                else { postToFacebook(response!!.id.toLong()) }

            } else if (response?.message != INSTAGRAM_RESPONSE && isInstagram) {
                val rootView = layoutInflater.inflate(R.layout.prompt_with_checkbox_dialog, null)
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.instagram_title)
                // The message says video when any selected item is a video, and photo otherwise.
                val mediaType = if (selectedMultiMedia.any { isVideo(it.toString()) }) "video" else "photo"

                // The fromHtml overload with a mode flag needs API 24 (N); older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { rootView.findViewById<TextView>(R.id.textView).text = Html.fromHtml(String.format(getString(R.string.instagram_message), mediaType), Html.FROM_HTML_MODE_COMPACT) }
                else { rootView.findViewById<TextView>(R.id.textView).text = Html.fromHtml(String.format(getString(R.string.instagram_message), mediaType)) }

                builder.setView(rootView)
                builder.setCancelable(false)
                val dontShowCheckBox: CheckBox = rootView.findViewById(R.id.showAgainCheckBox)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    if (dontShowCheckBox.isChecked) {
                        if (userSettings == null) { userSettings = FirebaseUserSettings() }
                        userSettings!!.showInstagramMessage = false
                        Timber.d("b")
                        saveUserSettings()
                    }
                    if (postDialog?.isShowing == true) postDialog?.dismiss()
                    // Falls back to -1 when the reply has no id. This is always the case on the
                    // onResume path, whose id is "-1", but that path never reaches this branch.
                    val id: Long = response?.id?.toLong() ?: -1
                    postToInstagram(id)
                }

                postDialog = builder.create()
                if (userSettings == null || userSettings!!.showInstagramMessage) { postDialog.show() }
                else {
                    val id: Long = response?.id?.toLong() ?: -1
                    postToInstagram(id)
                }
            } else {
                // Success ends the chain, so both flags are reset for the next post.
                waitingForInstagram = false
                facebookPostComplete = false
                val success = getString(R.string.success)
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.success)

                builder.setMessage(R.string.post_success_description)
                // Yes saves the current targets and sponsors as defaults and clears the text and
                // media. No marks the form as unchanged and reloads the saved defaults.
                builder.setPositiveButton(R.string.yes) { _, _ ->
                    if (postDialog?.isShowing == true) postDialog?.dismiss()
                    if (userSettings == null) { userSettings = FirebaseUserSettings(shareItemList = selectedShareItems.toMutableList(), sponsorList = selectedSponsors.toMutableList()) }
                    else {
                        userSettings?.shareItemList = selectedShareItems.toMutableList()
                        userSettings?.sponsorList = selectedSponsors.toMutableList()
                    }

                    Timber.d("c")
                    saveUserSettings()
                    requireView().findViewById<EditText>(R.id.postEditText).setText("")
                    selectedMultiMedia.clear()
                    updateMultimediaFromList(selectedMultiMedia)
                }
                builder.setNegativeButton(R.string.no) { _, _ ->
                    if (postDialog?.isShowing == true) postDialog?.dismiss()
                    (activity as MainActivity).homeFragmentState.putBoolean("userChangedSettings", false)
                    populateFromUserSettings()
                }
                postDialog = builder.create()
                postDialog.show()
                requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.GONE
                Snackbar.make(requireView(), success, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the Facebook share dialog with the selected media. Its result arrives through
     * onActivityResult to the shared callbackManager and then to FacebookShareCallback with this
     * post id.
     */
    private fun postToFacebook(id: Long) {
        val content = getFacebookShareContent()
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(callbackManager, FacebookShareCallback(this, id))
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC)
    }

    /**
     * Videos become ShareVideo entries with a local URL, and everything else becomes SharePhoto
     * entries with an image URL, in selection order.
     */
    private fun getFacebookShareContent(): ShareMediaContent {
        val content = ShareMediaContent.Builder()
        for (uri in selectedMultiMedia) {
            if (isVideoFile(uri)) { content.addMedium(ShareVideo.Builder().setLocalUrl(uri).build()) }
            else { content.addMedium(SharePhoto.Builder().setImageUrl(uri).build()) }
        }
        return content.build()
    }

    /**
     * Sets waitingForInstagram so onResume can continue the chain, copies the caption to the
     * clipboard, and opens a share chooser with the first media item. It then requests a token and
     * enqueues the Instagram update for instagramPostId.
     */
    private fun postToInstagram(id: Long) {
        waitingForInstagram = true
        instagramPostId = id
        //copy text to clipboard first
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("prochattrrPost", requireView().findViewById<EditText>(R.id.postEditText).text.toString().addHashtags(getSponsorNamesAsList(selectedSponsors)))
        clipboard.setPrimaryClip(clip)

        val shareIntent = Intent(Intent.ACTION_SEND)
        // Only the first selected item is shared, and its URI needs a non-null path, as the file
        // URIs built in onActivityResult have.
        val file = File(selectedMultiMedia[0].path!!)
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(requireActivity(), "com.brabenor.prochatter.instagram.fileprovider", file)

        val hasVideo = selectedMultiMedia.any { isVideo(it.toString()) }
        if (hasVideo) { shareIntent.type = "video/*" }
        else { shareIntent.type = "image/*" }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(shareIntent, "Share to"))

        //kick off the update instagram service
        val firebaseAuth = FirebaseAuth.getInstance()
        val currentUser: FirebaseUser = firebaseAuth.currentUser!!

        currentUser.getIdToken(false).addOnCompleteListener(OnCompleteListener { task: Task<GetTokenResult> ->
            if (task.isSuccessful) {
                //update the post's instagram details
                Timber.e("Starting Update service at: %s", Date())
                val updateIntent = Intent()
                updateIntent.putExtra(FIREBASE_TOKEN, task.result?.token)
                updateIntent.putExtra(PROCHATTRR_POST_ID_EXTRA, instagramPostId)
                updateIntent.action = PROCHATTRR_SERVICE_ACTION_UPDATE_INSTAGRAM_POST

                PCService.enqueueWork(requireActivity(), updateIntent)
            }
            // Reset once the token task completes, whether or not it succeeded; the update intent
            // already holds the id.
            instagramPostId = -1
        })
    }

    /**
     * Updates the overlay from a service status intent. A video progress above 0 shows the
     * determinate bar at that value truncated to an int (42.7 becomes 42) and hides the spinner. A
     * missing value (-1) or 0 shows the spinner instead. The status text is set either way, to
     * null when the extra is absent.
     */
    fun statusResponse(intent: Intent) {
        val videoStatus = intent.getFloatExtra(PROCHATTRR_SERVICE_VIDEO_STATUS_EXTRA, -1f)
        if (videoStatus > 0f) {
            requireView().findViewById<ProgressBar>(R.id.videoUploadProgressBar).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.videoUploadProgressBar).progress = videoStatus.toInt()
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        } else {
            requireView().findViewById<ProgressBar>(R.id.videoUploadProgressBar).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.postStatusTextView)?.text = intent.getStringExtra(PROCHATTRR_SERVICE_STATUS_EXTRA)
    }

    /**
     * Picker results carry file paths; any other request code goes to callbackManager for the
     * Facebook login and share flows. Paths become file URIs, which are added only if
     * correctMediaSelected accepts the combined set; otherwise a dialog explains the rule. The
     * overlay is hidden for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var resultList: List<String>? = null
        when (requestCode) {

            // photos taken for the post
            ImagePicker.IMAGE_PICKER_REQUEST_CODE -> { if (resultCode == Activity.RESULT_OK && data != null) { resultList = data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_PATH) as List<String> } }

            // video taken for the post
            VideoPicker.VIDEO_PICKER_REQUEST_CODE -> { if (resultCode == Activity.RESULT_OK && data != null) { resultList = data.getSerializableExtra(VideoPicker.EXTRA_VIDEO_PATH) as List<String> } }

            else -> { callbackManager.onActivityResult(requestCode, resultCode, data) }
        }
        if (resultList != null) {
            val uriList: MutableList<Uri> = ArrayList()
            for (path in resultList) {
                val photoURI = Uri.fromFile(File(path))
                uriList.add(photoURI)
            }
            if (correctMediaSelected(uriList)) {
                for (uri in uriList) { selectedMultiMedia.add(uri) }
                requireView().findViewById<RecyclerView>(R.id.multimediaRecyclerView).adapter!!.notifyDataSetChanged()
            } else {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.media_dialog_title)
                builder.setMessage(R.string.media_dialog_desc)
                builder.setPositiveButton(R.string.ok, null)
                builder.create().show()
            }
            // Re-evaluated after every picker result, whether it was accepted or not.
            requireView().findViewById<FloatingActionButton>(R.id.addMediaFAB).isEnabled = canAddMoreMedia()
        }
        requireView().findViewById<RelativeLayout>(R.id.animationRelativeLayout).visibility = View.GONE
    }

    /**
     * Judges the current and new media together. A single video on its own passes, a video
     * alongside anything else fails, and photos pass while there are at most four. Examples: 2
     * chosen plus 2 new photos gives 4, which is true; 3 plus 2 gives 5, which is false; 1 photo
     * plus 1 video is false.
     */
    private fun correctMediaSelected(media: List<Uri>): Boolean {
        val list: MutableList<Uri> = ArrayList()
        list.addAll(selectedMultiMedia)
        list.addAll(media)
        val hasVideo = list.any { isVideo(it.toString()) }
        return if (hasVideo && list.size == 1) { true }
        else if (hasVideo && list.size > 1) { false }
        else { list.size < 5 }
    }

    /**
     * Writes the keys loadState reads, and also sets userChangedSettings to true in that bundle,
     * the key addSponsor and addShare set on homeFragmentState.
     */
    fun saveState(savedInstanceState: Bundle) = savedInstanceState.run {
        putString("postText", requireView().findViewById<EditText>(R.id.postEditText).text.toString())
        putStringArrayList("sponsorNames", getSponsorNamesAsList(selectedSponsors) )
        putStringArrayList("shareItemNames", getShareItemNamesAsList(selectedShareItems) )
        putParcelableArrayList("photoUris", selectedMultiMedia as java.util.ArrayList<Uri>)
        putBoolean("userChangedSettings", true)
    }

    /**
     * Coming back from the share chooser resumes the fragment, and the chain continues here.
     * INSTAGRAM_RESPONSE routes postResponse to its success branch, which clears
     * waitingForInstagram so later resumes do nothing.
     */
    override fun onResume() {
        super.onResume()
        if (waitingForInstagram) {
            Timber.e("Calling post response from onResume, because we are waiting for instagram")
            postResponse(PostResponse(true, "-1", INSTAGRAM_RESPONSE))
        }
    }
}
