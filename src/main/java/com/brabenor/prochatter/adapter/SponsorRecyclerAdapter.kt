/*
 * Shows a set of sponsors as a scrolling list of logo images and passes taps on a logo to a
 * listener. The RecyclerView gets the count from getItemCount and inflates one item view per
 * holder in onCreateViewHolder. onBindViewHolder then gives the holder the sponsor at that
 * position. Each bind loads the logo through Picasso, logs the result with Timber and sets a new
 * click handler for the image.
 */
package com.brabenor.prochatter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.Sponsor
import timber.log.Timber

class SponsorRecyclerAdapter(
    private val sponsors: Set<Sponsor>,
    private val listener: OnSponsorClickedListener
    ) : RecyclerView.Adapter<SponsorRecyclerAdapter.SponsorHolder>() {

    override fun getItemCount(): Int {
        return sponsors.size
    }

    override fun onBindViewHolder(holder: SponsorHolder, position: Int) {
        // elementAt walks the set in its iteration order up to position, so each row matches a
        // sponsor only while that order stays the same.
        holder.bindSponsor(sponsors.elementAt(position), listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SponsorHolder {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_layout_item, parent, false)
        return SponsorHolder(view)
    }

    class SponsorHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var imageView: ImageView? = null

        init {
            imageView = v.findViewById(R.id.itemImageView)
            v.setOnClickListener(this)
        }

        fun bindSponsor(sponsor: Sponsor, listener: OnSponsorClickedListener?) {
            var imageUrl = sponsor.imageUrl
            // Relative logo paths are resolved against the site host
            if (!imageUrl.contains("http")) {
                // A URL that contains "http" anywhere is kept as it is, while a path such as
                // "/img/a.png" becomes the host followed by "/img/a.png".
                imageUrl = String.format("%s%s", "https://www.app-host.example", sponsor.imageUrl)
            }
            Picasso.get().load(imageUrl).placeholder(R.drawable.com_facebook_profile_picture_blank_portrait).
                    into(imageView, object : Callback {
                        override fun onSuccess() {
                            Timber.i("Loading of logo for %s worked (%s)",
                                    sponsor.name, sponsor.imageUrl)
                        }

                        override fun onError(exception: Exception) {
                            Timber.e("Loading of logo for %s failed (%s).  Reason: %s",
                                    sponsor.name, sponsor.imageUrl, exception.localizedMessage)
                        }
                    })
            // This handler is replaced on every bind, so a recycled holder reports the sponsor it
            // now shows, and a null listener makes taps do nothing.
            imageView?.setOnClickListener({ listener?.onSponsorClicked(sponsor) })
        }

        override fun onClick(v: View) {
        }
    }

    interface OnSponsorClickedListener {
        /**
         * Called with the sponsor whose logo image was tapped.
         */
        fun onSponsorClicked(sponsor: Sponsor)
    }
}
