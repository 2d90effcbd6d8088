/*
 * Drives the sponsor features against the Firebase database and storage that the app reads. It
 * covers loading settings and sponsors into the home screen and saving them back, the sponsors
 * list following database changes, swipe deletes that ask first, the editor's field checks and
 * logo upload, renaming in place, and the back-press guard. Records are seeded under uid-ann
 * before or after the app starts. Each action is followed by idling the main looper, so listeners
 * and dialogs have run before the assertions. Results are read back with Journeys.read and
 * compared with the shared userSettings and allSponsors.
 */
package com.brabenor.prochatter

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.brabenor.prochatter.adapter.CustomSponsorRecyclerAdapter
import com.brabenor.prochatter.host.Host
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.model.FirebaseUserSettings
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.model.instagram
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.getSettingsFromSnapshot
import com.brabenor.prochatter.util.saveUserSettings
import com.brabenor.prochatter.util.userSettings
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import me.omidh.ripplevalidatoredittext.RippleValidatorEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SponsorTest : AppTest() {
    /**
     * Database node of uid-ann's custom sponsors, keyed by sponsor name; the app's listeners pick
     * up writes here.
     */
    private val sponsors = FirebaseDatabase.getInstance().getReference("uid-ann").child("sponsors")

    private fun stored(name: String, action: String = "hashtag") = CustomSponsor("$name@example.com", true, "jpg").apply {
        this.name = name; hashtag = "#${name.lowercase()}"; twitterHandle = "@${name.lowercase()}"; postAction = action
        imageUrl = Uri.fromFile(Journeys.photo("$name.jpg")).toString()
    }

    /**
     * Starts the app and switches to the sponsors menu item, idling so the list and its listeners
     * exist before the caller looks.
     */
    private fun sponsorsScreen(): MainActivity {
        val main = Journeys.start().get()
        main.switchTo(R.id.menu_sponsors)
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun SponsorActivity.field(id: Int) = findViewById<RippleValidatorEditText>(id)

    /**
     * Presses Save and waits up to 3 s until the editor is finishing or shows a snackbar, then
     * returns that snackbar's text; it then idles 4 s so the next call starts with the looper past
     * this message.
     */
    private fun SponsorActivity.save(): String? {
        findViewById<Button>(R.id.saveButton).performClick()
        Host.settle(3000) { isFinishing || snackbar(this) != null }
        return snackbar(this).also { ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) }
    }

    @Test
    fun storedSettingsAndSponsorsReachTheHomeScreenAndSavedSettingsReadBack() {
        // Seeds settings with one share item, one built-in Sponsor and Twitter credentials, plus
        // one custom sponsor, all before the app starts so its first load sees them.
        FirebaseDatabase.getInstance().getReference("uid-ann").child("settings").setValue(FirebaseUserSettings(
            shareItemList = mutableListOf(instagram), sponsorList = mutableListOf(Sponsor("Hydro Flasks", "#hydro", "", "@hydro", "/logos/hydro.png", "neither")),
            twitterToken = "t", twitterSecret = "s", twitterScreenName = "ann"))
        sponsors.child("Local Gym").setValue(stored("Local Gym"))
        val main = Journeys.start().get()

        assertEquals(listOf(instagram), userSettings!!.shareItemList)
        assertEquals("ann", userSettings!!.twitterScreenName)
        // One row each: the single share item and the single entry in sponsorList.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.postToRecyclerView).adapter!!.itemCount)
        assertEquals(1, main.findViewById<RecyclerView>(R.id.sponsorRecyclerView).adapter!!.itemCount)
        // The cast holds only if allSponsors kept the custom entry as a CustomSponsor, e-mail
        // included.
        assertEquals("Local Gym@example.com", (allSponsors!!.single { it.name == "Local Gym" } as CustomSponsor).email)

        // Changes a field and appends a CustomSponsor, then saves and reads back to check the
        // round trip.
        userSettings!!.lastError = "kept"
        userSettings!!.sponsorList.add(stored("Local Gym"))
        saveUserSettings()
        val readBack = getSettingsFromSnapshot(Journeys.read("uid-ann/settings"))
        // Compares everything except the sponsor lists; the next line checks the lists by class
        // name and name, in order, so a CustomSponsor read back as a plain Sponsor fails.
        assertEquals(userSettings!!.copy(sponsorList = mutableListOf()), readBack.copy(sponsorList = mutableListOf()))
        assertEquals(listOf("Sponsor" to "Hydro Flasks", "CustomSponsor" to "Local Gym"), readBack.sponsorList.map { it.javaClass.simpleName to it.name })
    }

    @Test
    fun sponsorsScreenFollowsTheDatabaseAndASwipeAsksBeforeDeleting() {
        val main = sponsorsScreen()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noSponsorsTextView).visibility)
        // Zeta is written before Alpha, so the expected Alpha, Zeta order shows the list sorts by
        // name, not by arrival.
        sponsors.child("Zeta").setValue(stored("Zeta"))
        sponsors.child("Alpha").setValue(stored("Alpha"))
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<RecyclerView>(R.id.sponsorListRecyclerView)
        // Measuring and laying out in a 500 by 1000 box makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition returns them.
        list.measure(0, 0); list.layout(0, 0, 500, 1000)
        fun names() = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.listItemNameTextView).text.toString() }
        assertEquals(listOf("Alpha", "Zeta"), names())
        // A change to one child of Alpha must reach the adapter's item at position 0.
        sponsors.child("Alpha").child("hashtag").setValue("#changed")
        ShadowLooper.idleMainLooper()
        assertEquals("#changed", (list.adapter as CustomSponsorRecyclerAdapter).getSponsor(0).hashtag)

        // The screen's ItemTouchHelper is the first decoration; its private mCallback is read by
        // reflection so onSwiped can be called directly.
        val swipe = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(swipe) as ItemTouchHelper.Callback
        // Swiping Zeta at position 1 and pressing the negative button keeps both rows.
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.adapter!!.itemCount)

        // Uploads a logo at the path the delete should also clear.
        val logo = FirebaseStorage.getInstance().reference.child("uid-ann/sponsorLogos/Zeta.jpg")
        logo.putBytes(byteArrayOf(1, 2, 3))
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(Journeys.read("uid-ann/sponsors/Zeta").value != null)
        // After the confirmed delete, asking for the logo's download URL does not succeed.
        assertFalse(logo.downloadUrl.isSuccessful)
        assertEquals(1, list.adapter!!.itemCount)

        // the post screen's sponsor dialog offers what is left, as it is now
        assertEquals("#changed", allSponsors!!.single { it.name == "Alpha" }.hashtag)
        // The home screen's add-sponsor dialog must offer Alpha and no longer Zeta.
        main.switchTo(R.id.menu_home)
        ShadowLooper.idleMainLooper()
        main.findViewById<FloatingActionButton>(R.id.addSponsorFAB).performClick()
        val offered = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.dialogListView).adapter
        val names = (0 until offered.count).map { (offered.getItem(it) as Sponsor).name }
        // The names are the failure message, so a failure shows what was offered.
        assertTrue(names.toString(), "Alpha" in names && "Zeta" !in names)
    }

    @Test
    fun addingASponsorChecksEachFieldThenSavesItWithItsLogo() {
        // Taken exists before the screen opens, so it arrives in the existing-names extra.
        sponsors.child("Taken").setValue(stored("Taken"))
        val main = sponsorsScreen()
        main.findViewById<FloatingActionButton>(R.id.createNewSponsorFAB).performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(arrayListOf("Taken"), intent.getStringArrayListExtra("EXISTING_SPONSOR_NAMES_LIST_EXTRA"))
        val editor = Journeys.launch(SponsorActivity::class.java, intent).get()
        // Each save fixes one field and expects the next message, tracing the order of the checks:
        // blank name, a character Firebase keys reject, empty hashtag, empty mention once mention
        // is chosen, missing logo, then a name already taken.
        val name = editor.field(R.id.sponsorNameEditText)
        name.setText("   ")
        assertEquals(editor.getString(R.string.name_required), editor.save())
        name.setText("Bad.Name")
        assertEquals(editor.getString(R.string.invalid_firebase_char), editor.save())
        // The padded name passes the name checks; it is refused as existing only once every other
        // field is valid.
        name.setText("  Taken ")
        assertEquals(editor.getString(R.string.empty_hashtag), editor.save())
        editor.findViewById<RadioButton>(R.id.mentionRadioButton).isChecked = true
        assertEquals(editor.getString(R.string.empty_mention), editor.save())
        editor.field(R.id.hashtagEditText).setText("food")
        editor.field(R.id.mentionEditText).setText("brand")
        assertEquals(editor.getString(R.string.empty_logo), editor.save())
        // A failed save still adds the prefixes: food becomes #food and brand becomes @brand.
        assertEquals("#food", editor.field(R.id.hashtagEditText).text.toString())
        assertEquals("@brand", editor.field(R.id.mentionEditText).text.toString())
        editor.findViewById<ImageView>(R.id.sponsorLogoImageView).performClick()
        ShadowLooper.idleMainLooper()
        // Answers the picker that the logo tap opened with one photo, then waits until the
        // preview's bitmap is 64 pixels wide.
        Journeys.pick(editor, listOf(Journeys.photo("logo.png")))
        val preview = editor.findViewById<ImageView>(R.id.sponsorLogoImageView)
        assertTrue(Host.settle { (preview.drawable as? BitmapDrawable)?.bitmap?.width == 64 })
        assertEquals(editor.getString(R.string.sponsor_exists), editor.save())

        name.setText("Fresh Foods")
        editor.field(R.id.sponsorEmailEditText).setText("hi@fresh.example")
        // With a new name and an e-mail every check passes and the editor finishes.
        editor.save()
        assertTrue(editor.isFinishing)
        val saved = Journeys.read("uid-ann/sponsors/Fresh Foods").getValue(CustomSponsor::class.java)!!
        // The record keeps the prefixed tags, the chosen post action, the e-mail and the png
        // extension of the picked file.
        assertEquals(listOf("#food", "@brand", "mention", "hi@fresh.example", "png"), listOf(saved.hashtag, saved.twitterHandle, saved.postAction, saved.email, saved.logoExtension))
        assertTrue(URL(saved.imageUrl).readBytes().isNotEmpty()) // the logo, from its download URL
    }

    @Test
    fun editingASponsorRenamesItInPlaceAndALogoIsRequired() {
        // Stored with mention as its post action, so the editor's radio button can be checked
        // against it.
        sponsors.child("Old Name").setValue(stored("Old Name", "mention"))
        val main = sponsorsScreen()
        // Also placed in the settings list, so the rename can be checked there too.
        userSettings!!.sponsorList.add(stored("Old Name"))
        val list = main.findViewById<RecyclerView>(R.id.sponsorListRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 500, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val editor = Journeys.launch(SponsorActivity::class.java, shadowOf(main).nextStartedActivity).get()
        ShadowLooper.idleMainLooper()
        assertEquals("Old Name", editor.field(R.id.sponsorNameEditText).text.toString())
        assertTrue(editor.findViewById<RadioButton>(R.id.mentionRadioButton).isChecked)
        assertEquals(editor.getString(R.string.update_sponsor), editor.findViewById<Button>(R.id.saveButton).text.toString())

        // Removing the logo makes the save fail with empty_logo, so an edit must supply a logo
        // again.
        editor.findViewById<ImageView>(R.id.deleteImageView).performClick()
        assertEquals(editor.getString(R.string.empty_logo), editor.save())
        editor.findViewById<ImageView>(R.id.sponsorLogoImageView).performClick()
        ShadowLooper.idleMainLooper()
        Journeys.pick(editor, listOf(Journeys.photo("new-logo.jpg")))
        editor.field(R.id.sponsorNameEditText).setText("New Name")
        editor.save()
        ShadowLooper.idleMainLooper()

        // Only the new key remains, so the old record was removed, not left beside the new one.
        assertEquals(listOf("New Name"), Journeys.read("uid-ann/sponsors").children.map { it.key })
        val renamed = Journeys.read("uid-ann/sponsors/New Name").getValue(CustomSponsor::class.java)!!
        assertTrue(URL(renamed.imageUrl).readBytes().isNotEmpty())
        assertEquals(listOf("New Name"), userSettings!!.sponsorList.map { it.name })
        // allSponsors holds the new name once and the old name not at all.
        assertEquals(1, allSponsors!!.count { it.name == "New Name" } )
        assertFalse(allSponsors!!.any { it.name == "Old Name" })
    }

    @Test
    fun backAsksBeforeLeavingTheEditor() {
        Journeys.signIn()
        // Opens the editor directly with an empty existing-names list.
        val editor = Journeys.launch(SponsorActivity::class.java,
            Intent().putStringArrayListExtra("EXISTING_SPONSOR_NAMES_LIST_EXTRA", arrayListOf())).get()
        // Back asks first: the negative button keeps the editor open, and the positive one
        // finishes it.
        editor.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(editor.isFinishing)
        editor.onBackPressed()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(editor.isFinishing)
    }
}
