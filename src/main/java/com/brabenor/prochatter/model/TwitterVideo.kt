/*
 * Wraps the video type string read from the video_type JSON key.
 */
package com.brabenor.prochatter.model

import com.google.gson.annotations.SerializedName

data class TwitterVideo(
    @SerializedName("video_type")
    val videoType: String
)
