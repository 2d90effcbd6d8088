/*
 * Signs the user in to Facebook, shows their name and profile picture, and lets them attach one of
 * the pages they manage to their stored settings. A successful login starts a Graph "me" request
 * whose name and id go into the shared userSettings, which are then saved before the view is
 * refreshed. The pages button asks for /me/accounts and then sends one picture request per page.
 * Each picture reply adds a FacebookPage to the shared facebookPages list, and a dialog opens once
 * the list is full. updateFacebookView rebuilds every section from the login state and
 * userSettings, so each handler that changes settings saves them and then refreshes the view.
 */
package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R
import com.brabenor.prochatter.adapter.PageListAdapter
import com.brabenor.prochatter.model.FacebookPage
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.util.facebookPages
import com.brabenor.prochatter.util.isLoggedInToFacebook
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.FACEBOOK_GRAPH_VERSION
import org.json.JSONObject

class FacebookFragment : Fragment() {
    /**
     * One manager per fragment instance. The login button registers its callback with it below,
     * but that callback is reached only through the forwarding in onActivityResult.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.facebook_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // register callback
        requireView().findViewById<LoginButton>(R.id.facebookLoginButton).setFragment(this)
        // pages_show_list is what lets the /me/accounts request behind the pages button return the
        // user's pages, and public_profile covers the name and id read after login.
        requireView().findViewById<LoginButton>(R.id.facebookLoginButton).setReadPermissions(
                "public_profile",
                "pages_show_list",
                "user_posts"
        )
        requireView().findViewById<LoginButton>(R.id.facebookLoginButton)
                .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // Uses the token from this login result rather than the current token. The
                        // reply is handled in the callback below, which runs later.
                        val request = GraphRequest.newMeRequest(
                                loginResult.accessToken,
                                object : GraphRequest.GraphJSONObjectCallback {
                                    override fun onCompleted(json: JSONObject?, response: GraphResponse) {
                                        if (json != null) {
                                            // getString throws JSONException if the key is absent.
                                            // The id arrives even though only "name" is requested,
                                            // because the Graph API always includes it.
                                            val name = json.getString("name")
                                            val id = json.getString("id")
                                            // On first sign-in a new settings object is built.
                                            // Otherwise only name and id are overwritten, so a
                                            // previously selected page and other fields survive a
                                            // new login.
                                            if (userSettings == null) {
                                                userSettings = FirebaseUserSettings(
                                                        name = name,
                                                        facebookUserId = id
                                                )
                                            }
                                            else{
                                                userSettings?.name = name
                                                userSettings?.facebookUserId = id
                                            }
                                        }
                                        // Runs even when json is null, so settings are saved and
                                        // the view, if this screen still shows, refreshed after
                                        // every completed request.
                                        saveUserSettings()
                                        // The reply can arrive after the fragment's view is
                                        // destroyed. updateFacebookView calls requireView, which
                                        // would then throw IllegalStateException, so the refresh
                                        // is skipped.
                                        if (this@FacebookFragment.view != null) updateFacebookView()
                                    }
                                })

                        val parameters = Bundle()
                        // Limits the reply to the name field, plus the id the API adds by itself.
                        parameters.putString("fields", "name")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                    }
                })

        requireView().findViewById<Button>(R.id.facebookPagesButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Emptied first because the dialog opens when the list size equals this reply's
                // page count. Leftover pages from an earlier tap would break that count.
                facebookPages.clear()

                // Kept in a local so that every callback below hides the same overlay.
                var loadingOverlay = requireView().findViewById<RelativeLayout>(R.id.animationFacebookRelativeLayout)
                loadingOverlay.visibility = View.VISIBLE;

                // Lists the pages the current user manages, each with id, name and access_token.
                // It sends no parameters.
                GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/accounts",
                        null,
                        HttpMethod.GET,
                        GraphRequest.Callback { response -> if (response.error != null) {
                            // The error path creates settings if none exist, so the message always
                            // has somewhere to go.
                            if(userSettings == null){
                                userSettings = FirebaseUserSettings()
                            }

                            // The failure reason is stored and saved instead of shown, and no
                            // dialog opens.
                            userSettings?.lastError = response.error!!.errorMessage
                            saveUserSettings()
                            loadingOverlay.visibility = View.GONE
                        } else {
                            var data = response.jsonObject.getJSONArray("data")
                            // With zero pages no picture request runs and no dialog opens, so the
                            // loading overlay goes here.
                            if (data.length() == 0) loadingOverlay.visibility = View.GONE
                            for (i in 0 until data.length()){
                                var page = data[i] as JSONObject
                                // Read as a Long, so it is formatted into the picture path as
                                // plain digits.
                                val id = page.getLong("id")
                                val pageAccessToken = page.getString("access_token")
                                // A token is built from each page's own access_token so the
                                // picture request is made as that page, for the user of the current
                                // token, whose profile may not have been fetched yet.
                                val accessToken = AccessToken(
                                    pageAccessToken,
                                    getString(R.string.facebook_app_id),
                                    response.request.accessToken!!.userId,
                                    null,
                                    null,
                                    null,
                                    AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
                                    null,
                                    null,
                                    null
                                );

                                var params = Bundle()
                                // With redirect false the picture edge answers with JSON holding
                                // data.url instead of the image bytes. The callback reads that
                                // url.
                                params.putBoolean("redirect", false)
                                params.putString("type", "large")

                                val imageGraphRequest = GraphRequest(
                                    accessToken,
                                    String.format("/%s/picture", id),
                                    params,
                                    HttpMethod.GET,
                                    GraphRequest.Callback { response ->
                                        // A failed reply has no jsonObject; the page then shows its
                                        // picture edge itself, as the profile photo does.
                                        var pictureData = response.jsonObject?.getJSONObject("data")
                                        // page is captured per loop iteration, so each callback
                                        // reads the name of the page it requested.
                                        var name = page.getString("name")
                                        var url = pictureData?.getString("url") ?: pictureEdge(id)
                                        // The page token is kept with the page, so a selected page
                                        // carries the token it was fetched with.
                                        facebookPages.add(FacebookPage(id, name, url, pageAccessToken))
                                        // The dialog opens only when the last picture reply
                                        // arrives, i.e. when the page count reaches the length of
                                        // the "data" array. With three pages it opens after the
                                        // third callback, in whatever order the replies come, so
                                        // facebookPages follows reply order rather than array
                                        // order. It opens only while this screen still shows.
                                        if(facebookPages.size == data.length() && this@FacebookFragment.view != null) showSelectionDialog()
                                    },
                                    FACEBOOK_GRAPH_VERSION
                                )
                                // All picture requests are sent without waiting for one another,
                                // which is why their replies can arrive in any order.
                                imageGraphRequest.executeAsync()
                            }
                        }},
                        FACEBOOK_GRAPH_VERSION
                ).executeAsync()
            }
        })

        requireView().findViewById<ImageView>(R.id.deleteImageView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // With no settings object this changes nothing, but the save and refresh still run
                // and the screen shows the "none" text.
                userSettings?.selectedFacebookPage = null
                saveUserSettings()
                updateFacebookView()
            }
        })

        requireView().findViewById<Button>(R.id.homeButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as MainActivity).switchTo(R.id.menu_home)
            }
        })

        requireView().findViewById<Button>(R.id.configureButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as MainActivity).openNavigationMenu()
            }
        })

        // Builds the initial screen from whatever settings and login state already exist.
        updateFacebookView()
    }

    /**
     * Runs from the last picture callback. It hides the loading overlay, then lists the collected
     * pages in a dialog whose row clicks store the chosen page.
     */
    fun showSelectionDialog(){
        // Declared before the click listener so the listener can dismiss it. It is assigned before
        // show, so it is set by the time any row can be clicked.
        var pageDialog: AlertDialog? = null
        requireView().findViewById<RelativeLayout>(R.id.animationFacebookRelativeLayout).visibility = View.GONE
        var builder = AlertDialog.Builder(activity)
        val dialogView = activity!!.layoutInflater.inflate(R.layout.list_view_dialog, null)
        builder.setView(dialogView)
        builder.setTitle(R.string.attach_to_fan_page)
        val listView = dialogView.findViewById<ListView>(R.id.dialogListView)
        val listViewAdapter = PageListAdapter(activity, R.layout.image_text_list_item)
        listView?.adapter = listViewAdapter
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The clicked position is used directly as an index into facebookPages, so rows
                // are expected to follow that list's order.
                var page = facebookPages[position]
                // The dialog is closed before the settings are saved and the selected page is
                // shown.
                pageDialog!!.dismiss()
                if(userSettings == null){
                    // If no settings exist yet, a new object is created holding only the
                    // selection.
                    userSettings = FirebaseUserSettings(selectedFacebookPage = page)
                }
                else {
                    userSettings?.selectedFacebookPage = page
                }

                saveUserSettings()
                // Only the selected-page section is redrawn here. The profile section and pages
                // button are already visible, since the button is shown only when logged in.
                showSelectedPage()
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        pageDialog = builder.create()
        pageDialog?.show()
    }

    fun updateFacebookView(){
        // Logged in shows the profile, the pages button, and either the selected page or the
        // "none" text. Logged out hides all three and always shows the "none" text.
        if(isLoggedInToFacebook()){
            // show profile information
            showProfileInformation()
            // show pages button
            requireView().findViewById<Button>(R.id.facebookPagesButton).visibility = View.VISIBLE

            if(userSettings?.selectedFacebookPage != null)
                showSelectedPage()
            else hideSelectedPage()
        }
        else {
            // hide profile information
            hideProfileInformation();
            // hide pages button
            requireView().findViewById<Button>(R.id.facebookPagesButton).visibility = View.GONE
            // hide selected page
            hideSelectedPage()
        }
    }

    private fun hideProfileInformation(){
        // INVISIBLE rather than GONE keeps the profile area's space in the layout, so the rest of
        // the screen does not shift between states.
        requireView().findViewById<RelativeLayout>(R.id.facebookInfoRelativeLayout).visibility = View.INVISIBLE
    }

    private fun showProfileInformation(){
        // A missing or blank id skips the photo load, leaving the image view as it was.
        if (userSettings?.facebookUserId != null && userSettings?.facebookUserId != "") {
            // download profile photo
            Picasso.get().load(pictureEdge(userSettings?.facebookUserId)).into(requireView().findViewById<ImageView>(R.id.fbProfileImageView))
        }

        // A null name leaves the text view showing its previous text.
        if (userSettings?.name != null) requireView().findViewById<TextView>(R.id.fbProfileNameTextView).text = userSettings?.name

        requireView().findViewById<RelativeLayout>(R.id.facebookInfoRelativeLayout).visibility = View.VISIBLE
    }

    /** The large picture of a user or page, from its picture edge, which answers with the image itself. */
    private fun pictureEdge(id: Any?) = String.format("https://graph.facebook.com/%s/picture?type=large", id)

    private fun hideSelectedPage(){
        requireView().findViewById<RelativeLayout>(R.id.selectedPageRelativeLayout).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.facebookPageNoneTextView).visibility = View.VISIBLE
    }

    private fun showSelectedPage(){
        // The page section and the "none" text are always toggled as a pair, in both this method
        // and hideSelectedPage.
        requireView().findViewById<RelativeLayout>(R.id.selectedPageRelativeLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.facebookPageNoneTextView).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.fbPageNameTextView).text = userSettings?.selectedFacebookPage?.name
        // pictureUrl is either the url from the picture reply or the pictureEdge fallback used
        // when that reply had no JSON.
        Picasso.get().load(userSettings?.selectedFacebookPage?.pictureUrl).into(requireView().findViewById<ImageView>(R.id.fbPageImageView))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook login screen returns its result through this method, and the login callback
        // registered above runs only after this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
