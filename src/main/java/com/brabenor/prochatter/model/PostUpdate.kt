/*
 * Post update keyed by a fixed id; title and the social link fields are mutable and default to
 * null.
 */
package com.brabenor.prochatter.model

data class PostUpdate(
        val id: Long,
        var title: String? = null,
        var twitterUrl: String? = null,
        var facebookUrl: String? = null,
        var facebookFanUrl: String? = null,
        var instagramUrl: String? = null
)
