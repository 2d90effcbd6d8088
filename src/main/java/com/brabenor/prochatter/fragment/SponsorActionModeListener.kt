/*
 * Empty multi-choice listener for the sponsor list. Every callback does nothing, and because
 * onCreateActionMode returns false no contextual action mode starts when rows are checked.
 */
package com.brabenor.prochatter.fragment

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.AbsListView

class SponsorActionModeListener:AbsListView.MultiChoiceModeListener {
    override fun onItemCheckedStateChanged(actionMode: ActionMode, position: Int, id: Long, checked: Boolean) {

    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {

    }
}
