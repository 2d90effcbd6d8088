/*
 * Holds an image type and pixel dimensions, read by Gson from the keys image_type, w and h.
 */
package com.brabenor.prochatter.model

import com.google.gson.annotations.SerializedName

data class TwitterImage(
    @SerializedName("image_type")
    val imageType: String,
    @SerializedName("w")
    val width: Int,
    @SerializedName("h")
    val height: Int
)
