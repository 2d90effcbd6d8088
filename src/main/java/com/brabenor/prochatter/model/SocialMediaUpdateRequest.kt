/*
 * Request carrying a social media token, the firebaseToken and an updatedAfter cutoff; only
 * socialMediaToken can be reassigned.
 */
package com.brabenor.prochatter.model

import java.util.Date

data class SocialMediaUpdateRequest(
    var socialMediaToken: String,
    val firebaseToken: String,
    val updatedAfter: Date
)
