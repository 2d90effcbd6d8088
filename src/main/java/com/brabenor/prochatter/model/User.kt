/*
 * Holds account identity, timestamps, picture and role names, with every field defaulted; custom
 * sponsors are allowed for any user, whatever the roles.
 */
package com.brabenor.prochatter.model

import java.util.Date

class User constructor(
    val id: Long = -1,
    val name: String = "",
    val mail: String = "",
    val created: Date? = null,
    val login: Date? = null,
    val picture: Picture? = null,
    val roles: List<String> = arrayListOf()) {

    fun areCustomSponsorsAllowed(): Boolean {
        // Custom sponsors are available to every user
        return true
    }

}
