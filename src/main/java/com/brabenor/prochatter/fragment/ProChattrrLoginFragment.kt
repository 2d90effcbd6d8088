/*
 * Lets the user sign in with email and password through Firebase Auth, then sends the resulting ID
 * token to PCService as login work. loginResponse takes an intent that carries a response code and
 * either shows a failure dialog or shows the signed-in view and registers database listeners.
 * refreshView picks between the login form and the user-info panel based on the shared
 * proChattrrUser, which login and logout both clear. The animationLinearLayout overlay is shown
 * while a sign-in is running and is hidden by failures, loginResponse, logout and onResume.
 */
package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.MainActivity
import com.brabenor.prochatter.R
import com.brabenor.prochatter.service.PCService
import com.brabenor.prochatter.util.proChattrrUser
import com.brabenor.prochatter.util.FIREBASE_TOKEN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA
import me.omidh.ripplevalidatoredittext.RVEValidatorFactory
import me.omidh.ripplevalidatoredittext.RippleValidatorEditText
import timber.log.Timber
import java.util.Locale

class ProChattrrLoginFragment : Fragment() {

    /**
     * Holds the most recently created dialog, and each new dialog overwrites it; the dialog
     * buttons check isShowing so dismiss is only called on a dialog that is still up.
     */
    var messageDialog: AlertDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.prochattrr_login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // validator types: 1 = e-mail format, 2 = not empty
        requireView().findViewById<RippleValidatorEditText>(R.id.emailAddressEditText)!!.addValidator(
                RVEValidatorFactory.getValidator(1, getString(R.string.email_format), null),
                RVEValidatorFactory.getValidator(2, getString(R.string.email_empty), null))
        requireView().findViewById<RippleValidatorEditText>(R.id.passwordEditText)!!.addValidator(
                RVEValidatorFactory.getValidator(2, getString(R.string.password_empty), null))

        requireView().findViewById<Button>(R.id.loginButton)!!.setOnClickListener { login() }
        requireView().findViewById<Button>(R.id.logoutButton)!!.setOnClickListener { logout() }
        requireView().findViewById<Button>(R.id.registerButton)!!.setOnClickListener { register() }

        // Both navigation buttons cast the host to MainActivity, so this fragment must be hosted
        // by MainActivity or the click throws ClassCastException.
        requireView().findViewById<Button>(R.id.homeButton)!!.setOnClickListener {
            (activity as MainActivity).switchTo(
                    R.id.menu_home)
        }
        requireView().findViewById<Button>(R.id.configureButton)!!.setOnClickListener {
            (activity as MainActivity).openNavigationMenu()
        }

        refreshView()
    }

    /**
     * Hides the keyboard first, then validates the email field and, only if that passes, the
     * password field; if either field is invalid, the method ends with no dialog and no sign-in.
     */
    private fun login() {
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                requireView().findViewById<RippleValidatorEditText>(R.id.passwordEditText)!!.windowToken,
                0)
        if (requireView().findViewById<RippleValidatorEditText>(R.id.emailAddressEditText)!!.isValid(
                        false)
        ) {
            if (requireView().findViewById<RippleValidatorEditText>(R.id.passwordEditText)!!.isValid(
                            false)
            ) {
                // The user is cleared before the attempt, so a previous user is gone even if this
                // sign-in then fails.
                proChattrrUser = null
                // Kept for the login work, which goes on if the user leaves this screen meanwhile.
                val appContext = requireActivity().applicationContext

                requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility =
                        View.VISIBLE
                // The completion listener runs asynchronously, possibly after this fragment has
                // lost its view, which is why the later steps check view before touching it.
                FirebaseAuth.getInstance().signInWithEmailAndPassword(
                        requireView().findViewById<RippleValidatorEditText>(R.id.emailAddressEditText).text.toString(),
                        requireView().findViewById<RippleValidatorEditText>(R.id.passwordEditText).text.toString()
                ).addOnCompleteListener {
                    // Starts true and is cleared only when sign-in succeeded and currentUser is
                    // non-null; a successful task with a null user falls through to the generic
                    // failure dialog, with it.exception null and logged as "null".
                    var errored = true
                    if (it.isSuccessful) {
                        if (FirebaseAuth.getInstance().currentUser != null) {
                            // With forceRefresh false, Firebase returns the cached ID token unless
                            // it has expired.
                            val accessTokenResult = FirebaseAuth.getInstance().currentUser!!.getIdToken(
                                    false)
                            accessTokenResult.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    val intent = Intent().apply {
                                        action = PROCHATTRR_SERVICE_ACTION_LOGIN
                                        // The token can be null if the result is null; the extra
                                        // is still added, with a null value.
                                        putExtra(
                                                FIREBASE_TOKEN,
                                                task.result?.token)
                                    }
                                    // This service call is the only path that continues the
                                    // login; a token failure ends it and takes the overlay down.
                                    PCService.enqueueWork(appContext, intent)
                                } else {
                                    Timber.e(
                                            "Error getting token"
                                    )
                                    // Uses view?. because the token callback can arrive after the
                                    // view is destroyed.
                                    view?.findViewById<LinearLayout>(R.id.animationLinearLayout)?.visibility = View.GONE
                                }
                            }
                            // Set once a user exists, before the token request finishes, so the
                            // overlay stays up; loginResponse, a token failure and onResume are
                            // what hide it.
                            errored = false
                        }
                    }

                    // Nothing is shown once the user has left this screen.
                    if (errored && view != null) {
                        requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility =
                                View.GONE

                        // Wrong credentials get a dialog that offers a password-reset link; every
                        // other failure is logged and gets the generic login-failed dialog.
                        if (it.exception is FirebaseAuthInvalidCredentialsException) {
                            AlertDialog.Builder(requireActivity()).apply {
                                setTitle(R.string.incorrect_password)
                                setMessage(R.string.incorrect_password_desc)
                                setPositiveButton(R.string.ok) { _, _ ->
                                    if (messageDialog != null && messageDialog!!.isShowing) messageDialog!!.dismiss()
                                }
                                setNeutralButton(R.string.forgot_password) { _, _ ->
                                    if (messageDialog != null && messageDialog!!.isShowing) messageDialog!!.dismiss()
                                    val uri = String.format(
                                            "https://www.app-vendor.example/login/reset?email=%s",
                                            Uri.encode(requireView().findViewById<RippleValidatorEditText>(R.id.emailAddressEditText).text.toString()))
                                    startActivity(
                                            Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(uri)))
                                }
                                messageDialog = create()
                                messageDialog!!.show()
                            }
                        } else {
                            Timber.e(
                                    "Exception was: %s",
                                    it.exception.toString())
                            AlertDialog.Builder(requireActivity()).apply {
                                setTitle(R.string.login_failed)
                                setMessage(R.string.login_failed_description)
                                // The overlay was already hidden above; hiding it again here is
                                // harmless.
                                setPositiveButton(R.string.ok) { _, _ ->
                                    requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility =
                                            View.GONE
                                    if (messageDialog != null && messageDialog!!.isShowing) messageDialog!!.dismiss()
                                }
                                messageDialog = create()
                                messageDialog!!.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the fragment back stack first, then drops the user and signs out of Firebase. signOut
     * is synchronous, so the refreshView that follows sees proChattrrUser null and shows the login
     * form.
     */
    private fun logout() {
        (requireActivity() as MainActivity).clearFragmentBackstack()
        requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility =
                View.VISIBLE
        proChattrrUser = null
        FirebaseAuth.getInstance().signOut()
        requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility = View.GONE
        refreshView()
    }

    /**
     * Sends an ACTION_VIEW intent, so the account-creation page opens in whatever app handles web
     * links.
     */
    private fun register() {
        startActivity(
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.app-vendor.example/login/create")))
    }

    /**
     * A missing extra defaults to -1 and counts as failure; only exactly 200 counts as success, so
     * for example 401 or -1 both show the login-failed dialog.
     */
    fun loginResponse(intent: Intent) {
        val responseCode = intent.getIntExtra(
                PROCHATTRR_SERVICE_RESPONSE_CODE_EXTRA, -1)
        requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility = View.GONE
        if (responseCode != 200) {
            AlertDialog.Builder(requireActivity()).apply {
                setTitle(R.string.login_failed)
                setMessage(R.string.login_failed_description)
                setPositiveButton(R.string.ok) { _, _ ->
                    requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility =
                            View.GONE
                    if (messageDialog != null && messageDialog!!.isShowing) messageDialog!!.dismiss()
                }
                messageDialog = create()
                messageDialog!!.show()
            }
        } else {
            // Refreshes first and then registers listeners; the user panel appears only if
            // proChattrrUser has been set elsewhere by this point.
            refreshView()
            (requireActivity() as MainActivity).registerDBListeners()
        }
    }

    /**
     * Hides the overlay every time the fragment resumes, including when work sent to PCService may
     * still be running.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<LinearLayout>(R.id.animationLinearLayout).visibility = View.GONE
        refreshView()
    }

    /**
     * Chooses the panel from proChattrrUser alone: null shows the login form, and anything else
     * shows the user info with name, mail and picture.
     */
    private fun refreshView() {
        if (proChattrrUser == null) {
            requireView().findViewById<LinearLayout>(R.id.loginLinearLayout)!!.visibility =
                    View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.userInfoLinearLayout)!!.visibility =
                    View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.loginLinearLayout)!!.visibility =
                    View.GONE
            requireView().findViewById<LinearLayout>(R.id.userInfoLinearLayout)!!.visibility =
                    View.VISIBLE
            // The logged_in_user string must take two placeholders, filled with name and then mail
            // and formatted with Locale.US.
            requireView().findViewById<TextView>(R.id.loggedInUserTextView)!!.text =
                    String.format(
                            Locale.US,
                            getString(R.string.logged_in_user),
                            proChattrrUser?.name,
                            proChattrrUser?.mail)
            // Both callback handlers are empty, so success and failure of the image load are
            // ignored.
            Picasso.get().load(proChattrrUser?.picture?.uri)
                    .into(
                            requireView().findViewById<ImageView>(R.id.photoImageView),
                            object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                }
                            })
        }
    }
}
