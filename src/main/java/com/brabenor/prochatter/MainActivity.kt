/*
 * Hosts every screen in one content frame under a navigation drawer, and picks the first screen
 * from whether the starting intent says a user is signed in. A local-broadcast receiver routes
 * each service result by its action to the fragment in the frame, and drops it when a different
 * screen is showing. While a Firebase user exists, two database listeners copy that user's
 * settings into userSettings and the user's sponsors into allSponsors. The post form's state lives
 * in homeFragmentState. It is saved whenever the post screen is left or the activity saves its
 * state. It is loaded back when the post screen reopens, or in onStart after a restore.
 */
package com.brabenor.prochatter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.brabenor.prochatter.fragment.FacebookFragment
import com.brabenor.prochatter.fragment.HomeFragment
import com.brabenor.prochatter.fragment.ProChattrrAboutFragment
import com.brabenor.prochatter.fragment.ProChattrrLoginFragment
import com.brabenor.prochatter.fragment.ProChattrrSettingsFragment
import com.brabenor.prochatter.fragment.SponsorFragment
import com.brabenor.prochatter.fragment.TwitterFragment
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.service.InstagramService
import com.brabenor.prochatter.util.addSponsor
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.getSettingsFromSnapshot
import com.brabenor.prochatter.util.isLoggedInToInstagram
import com.brabenor.prochatter.util.isLoggedInToProChatter
import com.brabenor.prochatter.util.removeByName
import com.brabenor.prochatter.util.updateAllSponsorsByName
import com.brabenor.prochatter.util.userSettings
import com.brabenor.prochatter.util.MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_POST
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_STATUS
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA
import net.alhazmy13.mediapicker.Image.ImagePicker
import net.alhazmy13.mediapicker.Video.VideoPicker

/**
 * Holds every screen under one navigation drawer, keeps the user's settings and sponsors in step
 * with the database, and hands the services' broadcasts on to the screen that shows.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The post form's saved state, with the "userChangedSettings" flag that HomeFragment reads.
     */
    var homeFragmentState = Bundle()

    /**
     * Set only after a restore. onStart then loads the saved form once, when the restored
     * fragments exist, and clears the flag.
     */
    private var stateToLoad = false
    /**
     * These are kept so onDestroy can detach the same listener objects. A non-null
     * settingsListener also tells registerDBListeners that it has already run.
     */
    private var settingsListener: ValueEventListener? = null
    private var sponsorsListener: ChildEventListener? = null

    /**
     * Each result goes only to the screen type that asked for it. If another fragment is current,
     * the safe cast yields null and the broadcast is ignored. Every action not matched here goes
     * to TwitterFragment; under the filter below, that means the three Twitter actions.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fragment = currentFragment()
            when (intent.action) {
                PROCHATTRR_SERVICE_ACTION_POST -> (fragment as? HomeFragment)?.postResponse(
                    intent.getParcelableExtra(PROCHATTRR_SERVICE_POST_RESPONSE_EXTRA))
                PROCHATTRR_SERVICE_ACTION_STATUS -> (fragment as? HomeFragment)?.statusResponse(intent)
                PROCHATTRR_SERVICE_ACTION_LOGIN -> (fragment as? ProChattrrLoginFragment)?.loginResponse(intent)
                else -> (fragment as? TwitterFragment)?.twitterResponse(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Every drawer choice goes through switchTo, so its sign-in redirect and form saving apply
        // to menu navigation too.
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener {
            switchTo(it.itemId)
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            false // switchTo has marked the item of the screen that opened
        }

        // On recreation the FragmentManager restores the previous fragment itself. In that case
        // only the form state and the database listeners are set up again here.
        if (savedInstanceState == null) {
            // Without this flag the login screen opens and no database listeners are attached
            // here.
            if (intent.getBooleanExtra(MAIN_ACTIVITY_USER_LOGGED_IN_EXTRA, false)) {
                switchTo(R.id.menu_home)
                registerDBListeners()
            } else {
                switchTo(R.id.menu_login)
            }
        } else {
            // A missing bundle falls back to an empty one, so later getBoolean and containsKey
            // calls see their defaults.
            homeFragmentState = savedInstanceState.getBundle("homeFragmentState") ?: Bundle()
            stateToLoad = true
            // Listeners are attached again because the destroyed instance removed its own in
            // onDestroy.
            if (FirebaseAuth.getInstance().currentUser != null) registerDBListeners()
        }

        val filter = IntentFilter()
        filter.addAction(PROCHATTRR_SERVICE_ACTION_POST)
        filter.addAction(PROCHATTRR_SERVICE_ACTION_STATUS)
        filter.addAction(PROCHATTRR_SERVICE_ACTION_LOGIN)
        filter.addAction(PROCHATTRR_SERVICE_ACTION_TWITTER_LOGIN)
        filter.addAction(PROCHATTRR_SERVICE_ACTION_TWITTER_VERIFY)
        filter.addAction(PROCHATTRR_SERVICE_ACTION_TWITTER_PROFILE)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // The receiver is registered from onCreate to onDestroy, so results arrive even while the
        // activity is stopped. The receiver itself checks which screen is showing.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter)
    }

    override fun onStart() {
        super.onStart()
        // The restored fragments have their views by now.
        if (stateToLoad) {
            stateToLoad = false
            (currentFragment() as? HomeFragment)?.loadState(homeFragmentState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        (currentFragment() as? HomeFragment)?.saveState(homeFragmentState)
        outState.putBundle("homeFragmentState", homeFragmentState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver)
        // The references are rebuilt from the current user's uid, which is the same path
        // registerDBListeners used.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            val userRef = FirebaseDatabase.getInstance().getReference(user.uid)
            settingsListener?.let { userRef.child("settings").removeEventListener(it) }
            sponsorsListener?.let { userRef.child("sponsors").removeEventListener(it) }
        }
        super.onDestroy()
    }

    /**
     * The media pickers are started with this activity, so their results arrive here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two picker request codes are passed on, and only when the post screen is
        // current.
        if (requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE || requestCode == VideoPicker.VIDEO_PICKER_REQUEST_CODE) {
            (currentFragment() as? HomeFragment)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * For example, choosing menu_sponsors while nobody is signed in opens ProChattrrLoginFragment
     * and checks menu_login in the drawer. Every call builds a new fragment instance, even for the
     * screen already showing.
     */
    fun switchTo(chosen: Int) {
        // The post and sponsors screens need a signed-in user; while nobody is, the sign-in screen opens.
        val id = if (chosen in listOf(R.id.menu_home, R.id.menu_sponsors) && !isLoggedInToProChatter()) R.id.menu_login else chosen
        (currentFragment() as? HomeFragment)?.saveState(homeFragmentState)
        val fragment: Fragment = when (id) {
            R.id.menu_home -> HomeFragment()
            R.id.menu_facebook -> FacebookFragment()
            R.id.menu_twitter -> TwitterFragment()
            R.id.menu_sponsors -> SponsorFragment()
            R.id.menu_about -> ProChattrrAboutFragment()
            else -> ProChattrrLoginFragment()
        }
        findViewById<NavigationView>(R.id.navigationView).setCheckedItem(id)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.contentFrame, fragment)
        // The first screen is added without a back-stack entry, so Back from it leaves the
        // activity instead of showing an empty frame.
        if (currentFragment() != null) transaction.addToBackStack(null)
        transaction.commit()
        // the form saved when the post screen was left comes back with it
        if (fragment is HomeFragment && homeFragmentState.containsKey("photoUris")) {
            // commit is asynchronous, so the replace is run now to give the new HomeFragment its
            // views before loadState fills them. The photoUris key serves as the sign that a form
            // was saved earlier.
            supportFragmentManager.executePendingTransactions()
            fragment.loadState(homeFragmentState)
        }
    }

    fun openNavigationMenu() {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
    }

    fun clearFragmentBackstack() {
        // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. This returns the
        // frame to the screen that was added without one.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Reads the flag from the saved form state, and returns false when it was never set.
     */
    fun userChangedSettings(): Boolean = homeFragmentState.getBoolean("userChangedSettings", false)

    /**
     * Follows <uid>/settings into userSettings, telling the screen that shows, and adds the user's
     * own sponsors under <uid>/sponsors to allSponsors, keeping them there in step.
     */
    fun registerDBListeners() {
        // Without a signed-in user there is no path to follow. A second call is ignored, so each
        // path keeps a single listener.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (settingsListener != null) return
        val userRef = FirebaseDatabase.getInstance().getReference(uid)
        // addValueEventListener returns the listener it was given, and it is stored here for later
        // removal.
        settingsListener = userRef.child("settings").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                userSettings = getSettingsFromSnapshot(dataSnapshot)
                // Each settings snapshot, including the first one Firebase delivers on attach,
                // queues an Instagram profile fetch while that account is linked.
                if (isLoggedInToInstagram())
                    InstagramService.enqueueWork(this@MainActivity, Intent(PROCHATTRR_SERVICE_ACTION_INSTAGRAM_PROFILE))
                (currentFragment() as? ProChattrrSettingsFragment)?.settingsUpdate()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        sponsorsListener = userRef.child("sponsors").addChildEventListener(object : ChildEventListener {
            // Firebase calls this once for each existing child when the listener attaches, so the
            // stored sponsors are added at start, and then once for each new child.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                addSponsor(dataSnapshot.getValue(CustomSponsor::class.java)!!)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val sponsor = dataSnapshot.getValue(CustomSponsor::class.java)!!
                // Sponsors are matched by name, so a changed child replaces the entry that has the
                // same name.
                updateAllSponsorsByName(sponsor.name, sponsor)
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Nothing is removed while allSponsors is still null.
                allSponsors?.removeByName(dataSnapshot.getValue(CustomSponsor::class.java)!!.name)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Returns null until the first switchTo transaction has been committed.
     */
    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.contentFrame)
}
