/*
 * Stand-in for fabtransitionactivity's SheetLayout (com.github.fabtransitionactivity), which no
 * public registry serves: a sheet that covers the screen in place of its FAB, then tells its
 * listener, and shrinks back to the FAB. Only the members the app calls.
 */
package com.github.fabtransitionactivity

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class SheetLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun interface OnFabAnimationEndListener {
        fun onFabAnimationEnd()
    }

    private var fab: View? = null
    private var listener: OnFabAnimationEndListener? = null

    var isFabExpanded = false
        private set

    fun setFab(fab: View) {
        this.fab = fab
    }

    fun setFabAnimationEndListener(listener: OnFabAnimationEndListener) {
        this.listener = listener
    }

    fun expandFab() {
        isFabExpanded = true
        fab?.visibility = View.INVISIBLE
        visibility = View.VISIBLE
        post { listener?.onFabAnimationEnd() }
    }

    fun contractFab() {
        isFabExpanded = false
        visibility = View.GONE
        fab?.visibility = View.VISIBLE
    }
}
