/*
 * Holds one user's settings as a single mutable record, covering the profile name, shared item and
 * sponsor lists, the selected Facebook page, Twitter and Instagram credentials and profile
 * details, the prompt and message flags, and error and version text.
 */
package com.brabenor.prochatter.model

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor on the JVM, and
 * each var can be filled in after construction. The lists start empty, the page starts null, and
 * the exit-prompt and message flags start true.
 */
data class FirebaseUserSettings(
    var name: String = "",
    var shareItemList: MutableList<ShareItem> = ArrayList(),
    var sponsorList: MutableList<Sponsor> = ArrayList(),
    var selectedFacebookPage: FacebookPage? = null,
    var facebookUserId: String = "",
    var twitterToken: String = "",
    var twitterSecret: String = "",
    var twitterScreenName: String = "",
    var twitterProfileImageUrl: String = "",
    var showExitPrompt: Boolean = true,
    var pinHtml: String = "",
    var haveLoadedSponsorsFromOldSite: Boolean = false,
    var appVersion: String = "",
    var lastError: String = "",
    var mediaInformation: String = "",
    var showInstagramMessage: Boolean = true,
    var showFacebookMessage: Boolean = true,
    var instagramToken: String = "",
    var instagramUserName: String = "",
    var instagramProfileUrl: String = ""
)
