/*
 * Fills a checkable ListView of sponsors, with each row's name, remote image and selection colors.
 * The rows, their count and getItem all come from the shared allSponsors list rather than from the
 * adapter's own item storage, and getCount treats a null list as empty. setSelected checks each
 * position whose sponsor shares a name with an entry in the selected set, and getView reads that
 * checked state back from the ListView to color the row.
 */
package com.brabenor.prochatter.adapter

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
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.util.allSponsors

class SponsorListAdapter(context: Context?, private val resource: Int, private val selected : Set<Sponsor>, parent : ListView) : ArrayAdapter<Sponsor>(context!!, resource) {

    private val ctx = context;
    private val parentListView = parent

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var modifiedConvertView = convertView
        if (modifiedConvertView == null) {
            modifiedConvertView =  (ctx?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(resource, parent, false )
        }

        val sponsor = allSponsors!![position]

        val imageOverlayTextView : TextView? = modifiedConvertView?.findViewById(R.id.imageOverlayTextView);
        imageOverlayTextView?.visibility = View.GONE

        val nameTextView : TextView? = modifiedConvertView?.findViewById(R.id.listItemNameTextView);
        nameTextView?.text = sponsor.name


        val imageView : ImageView? = modifiedConvertView?.findViewById(R.id.listItemImageView);
        val imageUrl = sponsor.imageUrl
        val siteRoot = "https://www.sponsor-site.example"
        // Relative image paths are resolved against the site root
        val imageFullUrl = if(!imageUrl.contains("http")) String.format("%s%s", siteRoot, sponsor.imageUrl) else imageUrl

        Picasso.get().load(imageFullUrl).into(imageView)

        val textLinearLayout : LinearLayout? = modifiedConvertView?.findViewById(R.id.textLinearLayout);

        // Colors are set in both branches because a recycled view may still carry the other state.
        if((parent as ListView).isItemChecked(position)){
            nameTextView?.setTextColor(Color.parseColor("#FFFFFF"))
            textLinearLayout?.setBackgroundColor(Color.parseColor("#1e591b"))
        }
        else{
            nameTextView?.setTextColor(Color.parseColor("#000000"))
            textLinearLayout?.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        return modifiedConvertView!!;

    }

    fun setSelected(){
        // Sponsors are matched by name rather than by equality, so a name that appears several
        // times in allSponsors gets every one of its positions checked.
        allSponsors!!.map{s -> selected.any { x -> x.name == s.name} }
            .forEachIndexed { i, it -> parentListView.setItemChecked(i, it) };
    }

    override fun getItem(position: Int) = allSponsors!![position];

    override fun getCount(): Int {
        return allSponsors?.count() ?: 0
    }

}
