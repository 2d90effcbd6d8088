package com.brabenor.prochatter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.brabenor.prochatter.R
import com.brabenor.prochatter.model.FacebookPage
import com.brabenor.prochatter.util.facebookPages

/**
 * Reads the shared facebookPages list rather than ArrayAdapter's own storage; getCount and getItem
 * both read it too.
 */
class PageListAdapter(context: Context?, res: Int) :
        ArrayAdapter<FacebookPage>(context!!, res) {

    private var ctx:Context? = context;
    private var resource = res;


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Get the data item for this position
        val page = facebookPages.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        var convertView = convertView
        // A recycled view is reused as is; each label and image is set again below so no earlier
        // page remains.
        if (convertView == null) {
            convertView = (ctx?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(resource, parent, false);
        }
        // Lookup view for data population
        val imageOverlayTextView = convertView?.findViewById<TextView>(R.id.imageOverlayTextView)
        imageOverlayTextView?.setVisibility(View.GONE)
        val nameTextView = convertView?.findViewById<TextView>(R.id.listItemNameTextView)
        // Populate the data into the template view using the data object
        nameTextView?.setText(page.name)
        val imageView: ImageView? = convertView?.findViewById(R.id.listItemImageView)
        Picasso.get().load(page.pictureUrl).into(imageView)
        // Return the completed view to render on screen
        return convertView!!;
    }

    override fun getItem(position : Int): FacebookPage {
        return facebookPages[position]
    }

    /**
     * The count follows facebookPages directly, so the list must not shrink while views are being
     * built.
     */
    override fun getCount(): Int {
        return facebookPages.size;
    }

}
