/*
 * Flips the tapped sponsor row's checked state; addSponsor reads the final states from the list
 * when Done is pressed.
 */
package com.brabenor.prochatter.fragment

import android.view.View
import android.widget.AdapterView
import android.widget.ListView

class SponsorItemClickListener(private val sponsorListView: ListView): AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        sponsorListView.setItemChecked(position, !sponsorListView.isItemChecked(position))
    }
}
