/*
 * Shows a row of share targets as images in a RecyclerView and reports which one was tapped. The
 * adapter turns each position into a ShareItem by walking the set in its iteration order, and each
 * holder binds that item. The facebook page target gets the selected page's picture loaded by
 * Picasso, and every other target gets its drawable resource, with the facebook icon tinted. Taps
 * on the image go to the OnShareItemClickedListener given to the adapter.
 */
package com.brabenor.prochatter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.facebook
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.util.setFilterColor
import com.brabenor.prochatter.util.userSettings
import kotlin.collections.elementAt

class PostToRecyclerAdapter(private val shareItems: Set<ShareItem>, private val listener: OnShareItemClickedListener) : RecyclerView.Adapter<PostToRecyclerAdapter.ShareItemHolder>() {

    class ShareItemHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener{

        private val imageView : ImageView? = v.findViewById(R.id.itemImageView)

        /**
         * The click listener is set again on every bind, so a recycled holder reports the item it
         * now shows, not the one it was created for.
         */
        fun bindShareItem(shareItem : ShareItem, listener: OnShareItemClickedListener?){
            if(shareItem == facebookPage){
                if(userSettings?.selectedFacebookPage != null) {
                    Picasso.get().load(userSettings?.selectedFacebookPage!!.pictureUrl).into(imageView)
                }
            }
            else {
                val context = imageView!!.context
                val icon = ResourcesCompat.getDrawable(context.resources, shareItem.drawableId, null)
                if(shareItem == facebook && icon !=null){
                    icon.setFilterColor(R.color.facebook_blue)
                }
                imageView?.setImageDrawable(icon)
            }

            imageView?.setOnClickListener {
                listener?.onShareItemClicked(shareItem)
            }
        }

        init {
            v.setOnClickListener(this)
        }

        // Item clicks are delivered through the image view listener set in bindShareItem
        override fun onClick(v: View) {
        }


    }

    override fun getItemCount(): Int {
        return shareItems.size
    }

    override fun onBindViewHolder(holder: ShareItemHolder, position: Int) {
        // elementAt on a Set iterates from the start, so each bind takes time linear in position,
        // and a position maps to the same item only while the set's iteration order stays the
        // same.
        val shareItem = shareItems.elementAt(position)
        holder.bindShareItem(shareItem, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_layout_item, parent, false)
        return ShareItemHolder(view)
    }

    interface OnShareItemClickedListener{
        fun onShareItemClicked(shareItem : ShareItem)
    }



}
