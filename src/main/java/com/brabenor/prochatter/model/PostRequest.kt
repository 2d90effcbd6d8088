/*
 * Immutable request body holding the post text, a client string and a sponsors list.
 */
package com.brabenor.prochatter.model

data class PostRequest(
    val text: String,
    val client: String,
    val sponsors: List<String>
)
