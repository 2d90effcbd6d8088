/*
 * Fills a checkable ListView of share targets, drawing each row's name, icon and selection colors.
 * getView reads the row's checked state from the ListView itself. setSelected pushes the adapter's
 * selected set into that same ListView by marking a position checked when the set contains its
 * item. The facebook row shows the user's name from userSettings when that name is not empty, and
 * the facebook page row shows the selected page's name and picture.
 */
package com.brabenor.prochatter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.ShareItem
import com.brabenor.prochatter.model.facebook
import com.brabenor.prochatter.model.facebookPage
import com.brabenor.prochatter.util.setFilterColor
import com.brabenor.prochatter.util.userSettings

/**
 * The context and list are forced non-null here, so a null for either throws at construction.
 */
class ShareListAdapter(context: Context?, private val resource: Int, objects: List<ShareItem>?, private val selected : Set<ShareItem>, parent : ListView) : ArrayAdapter<ShareItem>(context!!, resource, objects!!) {

    private val ctx = context;
    private val shareItems = objects
    private val parentListView = parent

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var modifiedConvertView = convertView
        if (modifiedConvertView == null) {
            modifiedConvertView =
                (ctx?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                        resource,
                        parent,
                        false
                )
        }

        val shareItem = shareItems?.get(position)

        val imageOverlayTextView: TextView? = modifiedConvertView?.findViewById(R.id.imageOverlayTextView);
        imageOverlayTextView?.visibility = View.GONE
        val nameTextView: TextView? = modifiedConvertView?.findViewById(R.id.listItemNameTextView);
        nameTextView?.text = shareItem?.name

        if(shareItem == facebook) {
            if(userSettings?.name != "") {
                nameTextView?.text =  userSettings?.name
            }
        }

        val textLinearLayout : LinearLayout? = modifiedConvertView?.findViewById(R.id.textLinearLayout);

        // Both branches set colors because rows are recycled; without the else branch, a reused
        // view would keep the checked colors of the row it showed before.
        if((parent as ListView).isItemChecked(position)){
            nameTextView?.setTextColor(Color.parseColor("#FFFFFF"))
            textLinearLayout?.setBackgroundColor(Color.parseColor("#1e591b"))
        }
        else{
            nameTextView?.setTextColor(Color.parseColor("#000000"))
            textLinearLayout?.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }


        val imageView: ImageView? = modifiedConvertView?.findViewById(R.id.listItemImageView);
        // The resource icon is set first so that later steps can override it. The facebook page
        // row replaces it with a Picasso load, and the facebook row tints the drawable set here.
        imageView?.setImageResource(shareItem?.drawableId as Int);

        if(shareItem == facebookPage){
            if(userSettings?.selectedFacebookPage != null) {
                Picasso.get().load(userSettings?.selectedFacebookPage!!.pictureUrl).into(imageView)
                nameTextView?.text = userSettings?.selectedFacebookPage!!.name
            }
        }


        if(shareItem == facebook){
            val icon = imageView!!.drawable;
            icon.setFilterColor(R.color.facebook_blue);
        }

        return modifiedConvertView!!;

    }

    /**
     * Items are matched with contains, so selection depends on ShareItem equality, and list index
     * i is applied to ListView position i.
     */
    fun setSelected(){
        shareItems!!
                .forEachIndexed { index, it ->
                    parentListView.setItemChecked(index, selected.contains(it))
                };
    }

    override fun getItem(position: Int): ShareItem {
        return shareItems!![position]
    }

    override fun getCount(): Int {
        return shareItems!!.count()
    }

}
