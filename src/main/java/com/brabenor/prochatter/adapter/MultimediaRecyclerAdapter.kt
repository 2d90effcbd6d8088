/*
 * Shows a list of media Uris as small thumbnails and reports a tap on a thumbnail with its Uri.
 * Each bind picks between a video frame thumbnail taken from the file path and a Picasso image
 * load, based on isVideo. The list and listener are fixed at construction.
 */
package com.brabenor.prochatter.adapter

import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.util.isVideo

class MultimediaRecyclerAdapter(private val media: List<Uri>,
                                private val listener: MultimediaRecyclerAdapter.OnMediaClickedListener) : RecyclerView.Adapter<MultimediaRecyclerAdapter.MediaHolder>() {

    interface OnMediaClickedListener {
        fun onMediaClicked(uri: Uri)
    }

    class MediaHolder(v: View) : RecyclerView.ViewHolder(v),
            View.OnClickListener {

        private var imageView: ImageView? = null

        override fun onClick(v: View) {
        }

        /**
         * The branch depends on isVideo applied to the Uri string. The tap listener goes on the
         * image view, so taps elsewhere in the row reach only the empty onClick.
         */
        fun bindMedia(media: Uri, listener: OnMediaClickedListener?) {
            if (isVideo(media.toString())) {
                // Video thumbnails are built from the Uri's path, so this needs a local file path;
                // a null thumbnail leaves the view blank. An image load still pending for this
                // holder would overwrite it, so it is cancelled.
                Picasso.get().cancelRequest(imageView!!)
                // The thumbnail is built on the calling thread during binding.
                imageView?.setImageBitmap(ThumbnailUtils.createVideoThumbnail(media.path, MediaStore.Video.Thumbnails.MICRO_KIND))
            } else {
                // Images are center-cropped to 96x96 pixels, so a 400x200 picture shows its middle
                // 200x200 square scaled down.
                Picasso.get()
                        .load(media)
                        .resize(96,96)
                        .centerCrop()
                        .into(imageView)
            }
            // Rebound on every bind so the tap reports the Uri now shown, not one from a recycled
            // row.
            imageView?.setOnClickListener { listener?.onMediaClicked(media)}
        }

        init {
            imageView = v
                    .findViewById(R.id.itemImageView)
            v.setOnClickListener(this)
        }
    }

    override fun getItemCount(): Int {
        return media.size
    }

    override fun onBindViewHolder(holder: MediaHolder, position: Int) {
        val media = media[position]
        holder.bindMedia(media, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_layout_item, parent, false)
        return MediaHolder(v)
    }

}
