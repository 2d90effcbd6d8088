/*
 * Holds upload processing status: a state string, seconds to wait before checking again, and an
 * optional progress percentage.
 */
package com.brabenor.prochatter.model

import com.google.gson.annotations.SerializedName

data class TwitterProcessingInfo(
    val state: String,
    @SerializedName("check_after_secs")
    val checkAfterSecs: Int,
    @SerializedName("progress_percent")
    val progressPercent: Int?
)
