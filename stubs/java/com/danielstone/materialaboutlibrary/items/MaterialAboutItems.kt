/* Stand-in for material-about-library's items (see ../MaterialAboutFragment.kt). */
package com.danielstone.materialaboutlibrary.items

import android.graphics.drawable.Drawable

/**
 * Plain holders filled by small Builders. An action item's icon gravity defaults to GRAVITY_MIDDLE
 * and a title item's icon to 0, and the fragment reads these values when it lays out rows.
 */
interface MaterialAboutItemOnClickAction {
    fun onClick()
}

abstract class MaterialAboutItem

class MaterialAboutTitleItem(val text: CharSequence?, val desc: CharSequence?, val iconRes: Int) : MaterialAboutItem() {
    class Builder {
        private var text: CharSequence? = null
        private var desc: CharSequence? = null
        private var icon = 0

        fun text(text: CharSequence) = apply { this.text = text }
        fun desc(desc: CharSequence) = apply { this.desc = desc }
        fun icon(iconRes: Int) = apply { icon = iconRes }
        fun build() = MaterialAboutTitleItem(text, desc, icon)
    }
}

class MaterialAboutActionItem(
    val text: CharSequence?, val subText: CharSequence?, val icon: Drawable?,
    val iconGravity: Int, val onClickAction: MaterialAboutItemOnClickAction?
) : MaterialAboutItem() {
    class Builder {
        private var text: CharSequence? = null
        private var subText: CharSequence? = null
        private var icon: Drawable? = null
        private var gravity = GRAVITY_MIDDLE
        private var action: MaterialAboutItemOnClickAction? = null

        fun text(text: CharSequence) = apply { this.text = text }
        fun subText(subText: CharSequence?) = apply { this.subText = subText }
        fun icon(icon: Drawable) = apply { this.icon = icon }
        fun setIconGravity(gravity: Int) = apply { this.gravity = gravity }
        fun setOnClickAction(action: MaterialAboutItemOnClickAction?) = apply { this.action = action }
        fun build() = MaterialAboutActionItem(text, subText, icon, gravity, action)
    }

    companion object {
        const val GRAVITY_TOP = 0
        const val GRAVITY_MIDDLE = 1
    }
}
