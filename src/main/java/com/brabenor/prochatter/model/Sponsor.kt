/*
 * Holds a sponsor's display and link data; Gson reads two of its fields from differently named
 * JSON keys.
 */
package com.brabenor.prochatter.model

import com.google.gson.annotations.SerializedName

open class Sponsor(
    var name: String = "",
    var hashtag: String = "",
    var url: String = "",
    @SerializedName("twitterName")
    var twitterHandle: String = "",
    @SerializedName("image")
    var imageUrl: String = "",
    var postAction: String = ""
) : Comparable<Sponsor> {

    /**
     * Orders by name alone, case-sensitively, so uppercase names sort before lowercase.
     */
    override fun compareTo(other: Sponsor): Int {
        return name.compareTo(other.name)
    }

}
