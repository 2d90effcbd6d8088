/* Stand-in for material-about-library's model (see ../MaterialAboutFragment.kt). */
package com.danielstone.materialaboutlibrary.model

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem

/**
 * build hands over the Builder's own item list, so an addItem after build also changes the built
 * card.
 */
class MaterialAboutCard(val title: CharSequence?, val titleColor: Int, val items: List<MaterialAboutItem>) {
    class Builder {
        private var title: CharSequence? = null
        private var titleColor = 0
        private val items = mutableListOf<MaterialAboutItem>()

        fun title(title: CharSequence) = apply { this.title = title }
        fun titleColor(color: Int) = apply { titleColor = color }
        fun addItem(item: MaterialAboutItem) = apply { items.add(item) }
        fun build() = MaterialAboutCard(title, titleColor, items)
    }
}

class MaterialAboutList(vararg cards: MaterialAboutCard) {
    val cards = cards.toList()
}
