/*
 * Shows the signed-in user's sponsors in a list that follows the "sponsors" child under the user's
 * uid in Firebase Realtime Database. A ChildEventListener is registered in onViewCreated and
 * removed in onDestroyView. It records each added, changed or removed sponsor in a name-keyed map
 * and calls updateView, which gives the adapter a fresh copy of the map and switches between the
 * list and an empty-state text. Tapping a row opens SponsorActivity for that sponsor, and swiping
 * a row asks for confirmation before deleteCustomSponsor. The floating action button expands into
 * a sheet, and when that animation ends SponsorActivity opens with the names already in use.
 */
package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getbase.floatingactionbutton.FloatingActionButton
import com.github.fabtransitionactivity.SheetLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.brabenor.prochatter.R
import com.brabenor.prochatter.SponsorActivity
import com.brabenor.prochatter.adapter.CustomSponsorRecyclerAdapter
import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.util.deleteCustomSponsor
import com.brabenor.prochatter.util.EXISTING_SPONSOR_NAMES_LIST_EXTRA
import com.brabenor.prochatter.util.SPONSOR_NAME_EXTRA

class SponsorFragment : Fragment(), CustomSponsorRecyclerAdapter.OnSponsorClickedListener {

    // Listener for changes to the user's sponsors in Firebase
    private var sponsorEventListener: ChildEventListener? = null

    // Sponsors keyed by their name
    private var customSponsors : MutableMap<String, CustomSponsor> = mutableMapOf()

    /**
     * Created in onViewCreated; updateView dereferences it with !!, so it must be assigned before
     * updateView runs.
     */
    internal var sponsorAdapter : CustomSponsorRecyclerAdapter? = null

    override fun onSponsorClicked(sponsor: CustomSponsor) {
        val sponsorActivityIntent = Intent(activity, SponsorActivity::class.java)

        // Only the name is sent, unlike the add path in onViewCreated, which sends
        // EXISTING_SPONSOR_NAMES_LIST_EXTRA instead.
        sponsorActivityIntent.putExtra(SPONSOR_NAME_EXTRA, sponsor.name)
        activity!!.startActivity(sponsorActivityIntent)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the Fragment adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.sponsor_fragment,
            container,false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        sponsorEventListener = object: ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The !! assumes every child under "sponsors" deserializes into a CustomSponsor.
                val sponsor = dataSnapshot.getValue(CustomSponsor::class.java)!!

                // The key is the stored sponsor.name, not the snapshot key, so two children with
                // the same name share one entry and the later one wins.
                customSponsors[sponsor.name] = sponsor

                updateView()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val sponsor = dataSnapshot.getValue(CustomSponsor::class.java)!!

                // This overwrites the entry under the name the changed child now holds.
                customSponsors[sponsor.name] = sponsor

                updateView()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val sponsor = dataSnapshot.getValue(CustomSponsor::class.java)!!

                // Removal looks up the entry by the name stored in the removed child.
                customSponsors.remove(sponsor.name)

                updateView()
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }
        }

        // Setup Firebase
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val firebaseAuth= FirebaseAuth.getInstance()
        // A user must already be signed in when the view is created, or the !! throws.
        val uid = firebaseAuth.currentUser!!.uid

        val databaseReference = firebaseDatabase.getReference(uid)
        // onDestroyView rebuilds this same <uid>/sponsors reference to remove the listener.
        val sponsorDatabaseReference = databaseReference.child("sponsors")

        sponsorDatabaseReference.addChildEventListener(sponsorEventListener!!)

        super.onViewCreated(view, savedInstanceState)

        // Drag directions are 0 and onMove returns false, so rows cannot be reordered, only swiped
        // left or right.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // The position indexes the adapter's current list, which updateView last rebuilt
                // from customSponsors.
                val sponsorSwipedIndex = viewHolder.adapterPosition

                val swipedSponsor = sponsorAdapter?.getSponsor(sponsorSwipedIndex)

                // Ask the user to confirm deleting the swiped sponsor
                    val yesNoAlertDialogBuilder = AlertDialog.Builder(activity)

                    yesNoAlertDialogBuilder.setTitle(R.string.are_you_sure)
                    yesNoAlertDialogBuilder.setMessage(
                        String.format(
                            getString(R.string.delete_sponsor_message),
                            swipedSponsor?.name))

                     // Add the buttons
                    yesNoAlertDialogBuilder.setPositiveButton(R.string.ok
                    ) { dialog, id ->
                        // User clicked OK button
                        deleteCustomSponsor(swipedSponsor!!)
                    }
                    // Rebinding the data redraws the row that the swipe moved off screen, so
                    // cancelling puts it back.
                    yesNoAlertDialogBuilder.setNegativeButton(R.string.no
                    ) { dialog, id ->
                        // User cancelled the dialog
                        updateView()
                    }

                // Create and show the AlertDialog
                yesNoAlertDialogBuilder.setCancelable(false)
                // Because the dialog is not cancelable, the user must choose a button. OK deletes
                // the sponsor, and the list then changes only when the listener reports the
                // removal.
                val alertDialog = yesNoAlertDialogBuilder.create()
                alertDialog.show()
                }
        })

        // Setup the list view
        this.view!!.findViewById<RecyclerView>(R.id.sponsorListRecyclerView).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapter starts with a copy of the map's values, and later updates arrive through
        // setData.
        sponsorAdapter = CustomSponsorRecyclerAdapter(getSponsorsAsList(), this)

        this.view!!.findViewById<RecyclerView>(R.id.sponsorListRecyclerView).adapter = sponsorAdapter

        itemTouchHelper.attachToRecyclerView(this.view!!.findViewById(R.id.sponsorListRecyclerView))

        // The sheet is linked to the button so that expandFab animates out from it.
        this.view!!.findViewById<SheetLayout>(R.id.addSponsorSheetLayout).setFab(this.view!!.findViewById(R.id.createNewSponsorFAB))

        // Add a new sponsor with a transforming fab
        this.view!!.findViewById<FloatingActionButton>(R.id.createNewSponsorFAB).setOnClickListener {
            this.view!!.findViewById<SheetLayout>(R.id.addSponsorSheetLayout).expandFab()
        }

        // Runs when the expand animation finishes. It starts SponsorActivity without
        // SPONSOR_NAME_EXTRA and passes the current names, for example ["A", "B"] for two
        // sponsors.
        this.view!!.findViewById<SheetLayout>(R.id.addSponsorSheetLayout).setFabAnimationEndListener {
            val addSponsorActivityIntent = Intent(activity, SponsorActivity::class.java)
            addSponsorActivityIntent.putExtra(EXISTING_SPONSOR_NAMES_LIST_EXTRA, getSponsorNamesAsList())
            activity!!.startActivity(addSponsorActivityIntent)
        }

        // The first call, made before any data arrives, shows the empty-state text and hides the
        // list.
        updateView()
    }

    // Update the views showing the user's sponsors
    internal fun updateView() {

        sponsorAdapter!!.setData(getSponsorsAsList())

        // Both views must be found before their visibility is touched; otherwise only the
        // adapter's data is replaced.
        if((view!!.findViewById<TextView>(R.id.noSponsorsTextView) != null) &&
            (view!!.findViewById<RecyclerView>(R.id.sponsorListRecyclerView) != null)) {

            sponsorAdapter?.notifyDataSetChanged()

            // Change display depending on whether there are sponsors to display
            if(customSponsors.isNotEmpty()) {
                // The map is the source of truth here, so an empty map shows the message and hides
                // the list.
                view!!.findViewById<TextView>(R.id.noSponsorsTextView).visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.sponsorListRecyclerView).visibility = View.VISIBLE

            } else {
                view!!.findViewById<TextView>(R.id.noSponsorsTextView).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.sponsorListRecyclerView).visibility = View.GONE
            }
        }
    }

    // The listener calls updateView, which needs this view, so it stops with the view.
    override fun onDestroyView() {
        // Removal happens only if a user is still signed in, because the reference path is built
        // from that user's uid.
        FirebaseAuth.getInstance().currentUser?.let {
            FirebaseDatabase.getInstance().getReference(it.uid).child("sponsors").removeEventListener(sponsorEventListener!!)
        }
        super.onDestroyView()
    }

    override fun onResume() {

        // Contract the fab on resume if it is still expanded
        if(view!!.findViewById<SheetLayout>(R.id.addSponsorSheetLayout).isFabExpanded) {
            // This collapses the sheet back into the button after returning from SponsorActivity,
            // which was started when the expansion ended.
            view!!.findViewById<SheetLayout>(R.id.addSponsorSheetLayout).contractFab()
        }

        super.onResume()
    }

    private fun getSponsorsAsList() : MutableList<CustomSponsor> {
        // mutableMapOf keeps insertion order, so rows appear in the order names were first added.
        // A changed sponsor keeps its place, and each call returns a new list.
        return customSponsors.values.toMutableList()
    }

    private fun getSponsorNamesAsList() : ArrayList<String> {
        // An ArrayList is built because Intent extras can carry it directly.
        return customSponsors.keys.toCollection(ArrayList())
    }
}
