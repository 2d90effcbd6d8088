/*
 * Shows sponsors in a RecyclerView, one row per sponsor with its logo and name, and reports row
 * taps to an OnSponsorClickedListener. The list is sorted in place whenever it is set, and every
 * position used for binding or getSponsor refers to that sorted order. Each SponsorHolder looks up
 * its views once and wires the tap on each bind.
 */
package com.brabenor.prochatter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.CustomSponsor

class CustomSponsorRecyclerAdapter: RecyclerView.Adapter<CustomSponsorRecyclerAdapter.SponsorHolder> {

    private var sponsors: MutableList<CustomSponsor>? = null
    private var listener: OnSponsorClickedListener? = null

    interface OnSponsorClickedListener {
        fun onSponsorClicked(sponsor: CustomSponsor)
    }

    class SponsorHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var imageView: ImageView? = null
        private var sponsorNameTextView: TextView? = null
        private var imageOverlayTextView: TextView? = null
        private var fullView: View? = null

        override fun onClick(v: View) {
        }

        /**
         * The click listener set here replaces the one init installed on the same view, so the
         * holder's own onClick isn't reached after binding.
         */
        fun bindSponsor(sponsor: CustomSponsor, listener: OnSponsorClickedListener?) {
            // The placeholder shows until the logo loads; both callbacks do nothing.
            Picasso.get()
                    .load(sponsor.imageUrl)
                    .placeholder(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(imageView, object: Callback {
                        override fun onSuccess() {

                        }

                        override fun onError(e: Exception) {

                        }
                    })
            fullView?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onSponsorClicked(sponsor)
                }
            })
            sponsorNameTextView?.let {
                it.text = sponsor.name
            }
        }

        /**
         * Runs once per holder; the overlay text is hidden for every row.
         */
        init {
            imageView = v
                    .findViewById(R.id.listItemImageView)
            imageOverlayTextView = v.findViewById(R.id.imageOverlayTextView)
            imageOverlayTextView?.let { it.visibility = View.GONE }
            sponsorNameTextView = v.findViewById(R.id.listItemNameTextView)
            v.setOnClickListener(this)
            fullView = v
        }
    }

    /**
     * Sorts the caller's list in place by CustomSponsor's natural order, so the caller's own list
     * changes order too.
     */
    constructor(sponsors: MutableList<CustomSponsor>, listener: OnSponsorClickedListener) {
        this.sponsors = sponsors
        this.listener = listener
        this.sponsors?.sort()

    }

    override fun getItemCount(): Int {
        if (sponsors == null) {
            return 0
        }
        return sponsors!!.size
    }

    override fun onBindViewHolder(holder: SponsorHolder, position: Int) {
        val sponsor = sponsors!![position]
        holder.bindSponsor(sponsor, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SponsorHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_text_list_item, parent, false)
        return SponsorHolder(v)
    }

    /**
     * Same in-place sort; RecyclerView isn't notified here, so the caller must do that for the
     * rows to refresh.
     */
    fun setData(sponsors: MutableList<CustomSponsor>) {
        this.sponsors = sponsors
        this.sponsors?.sort()
    }

    /**
     * The position is in sorted order, matching what the rows show.
     */
    fun getSponsor(position: Int): CustomSponsor {
        return sponsors!![position]
    }
}
