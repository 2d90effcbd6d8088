/*
 * Sponsor subtype holding mutable email, logo extension and a send-email flag that defaults to
 * true.
 */
package com.brabenor.prochatter.model

data class CustomSponsor(
        var email: String = "",
        var shouldSendEmail: Boolean = true,
        var logoExtension: String = ""
) : Sponsor()
