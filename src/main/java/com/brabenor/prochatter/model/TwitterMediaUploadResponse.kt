/*
 * Holds the result of a Twitter media upload as parsed by Gson; size, image, video and processing
 * details stay null when the response omits them.
 */
package com.brabenor.prochatter.model

import com.google.gson.annotations.SerializedName

data class TwitterMediaUploadResponse(
    @SerializedName("media_id")
    val mediaId: Long,
    @SerializedName("media_id_string")
    val mediaIdString: String,
    @SerializedName("expires_after_secs")
    val expiresAfterSecs: Int,
    @SerializedName("media_key")
    val mediaKey: String,
    val size: Int?,
    val image: TwitterImage?,
    val video: TwitterVideo?,
    @SerializedName("processing_info")
    val processingInfo: TwitterProcessingInfo?
)
