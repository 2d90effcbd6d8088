/*
 * Defines fixed share targets and converts between share items and their names, so a selection can
 * be stored as strings and rebuilt later; JvmName fixes the Java-visible class name.
 */
@file:JvmName("ShareItemKt")

package com.brabenor.prochatter.model

import com.brabenor.prochatter.R
import com.brabenor.prochatter.util.allShareItems

val facebook = ShareItem("Facebook",
    R.drawable.com_facebook_button_icon,
    R.drawable.com_facebook_icon_grey)
/**
 * Reuses the Facebook icons, so only the name tells it apart from facebook.
 */
val facebookPage = ShareItem("Facebook Page",
    R.drawable.com_facebook_button_icon,
    R.drawable.com_facebook_icon_grey)
val twitter = ShareItem(
    "Twitter",
    R.drawable.tw__composer_logo_blue,
    R.drawable.tw__composer_logo_gray)
val instagram = ShareItem(
    "Instagram",
    R.drawable.ic_instagram,
    R.drawable.ic_instagram_disabled)


fun getShareItemNamesAsList(list: Set<ShareItem>): ArrayList<String> {
    // Follows the set's iteration order, one name per item.
    return ArrayList<String>().apply {  list.forEach { add(it.name) } }
}

fun getShareItemListFromNames(stringList: ArrayList<String>?): List<ShareItem> =
    mutableListOf<ShareItem>().apply {
        // A null list gives an empty result. Each saved name is checked against every entry in
        // allShareItems, so unknown names are dropped and output follows stringList order;
        // ["Twitter","Foo"] yields only matches for "Twitter".
        stringList?.forEach { savedItem ->
            allShareItems.forEach { shareItem ->
                if (savedItem == shareItem.name) {
                    add(shareItem)
                }
            }
        }
    }
