/*
 * Unit tests of the util rules that need no screen. They cover sponsor tags added to a post's
 * text, the OAuth 1.0a signature and header, and adding, replacing and removing sponsors by name.
 * The sponsor tests assign the global allSponsors first, because the rules read and change that
 * shared list.
 */
package com.brabenor.prochatter

import com.brabenor.prochatter.model.CustomSponsor
import com.brabenor.prochatter.model.Sponsor
import com.brabenor.prochatter.util.addSponsor
import com.brabenor.prochatter.util.removeByName
import com.brabenor.prochatter.util.updateAllSponsorsByName
import com.brabenor.prochatter.util.addHashtags
import com.brabenor.prochatter.util.allSponsors
import com.brabenor.prochatter.util.getOAuthHeader
import com.brabenor.prochatter.util.getSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun sponsorTagsFollowEachSponsorsPostAction() {
        // "Go" becomes "Go #a @b". A gets its hashtag and B its mention, C ("neither") and D (an
        // unknown action) get nothing, and a name with no sponsor is skipped.
        allSponsors = mutableListOf(
            Sponsor("A", "#a", "", "@a", "", "hashtag"), Sponsor("B", "#b", "", "@b", "", "mention"),
            Sponsor("C", "#c", "", "@c", "", "neither"), Sponsor("D", "#d", "", "@d", "", "something else"))
        assertEquals("Go #a @b", "Go".addHashtags(arrayListOf("A", "B", "C", "D", "unknown")))
        // Trailing space is trimmed when no tag is added, and empty text gets the tag with no
        // leading space.
        assertEquals("Go", "Go ".addHashtags(arrayListOf("C")))
        assertEquals("#a", "".addHashtags(arrayListOf("A")))
    }

    /** The worked example of Twitter's documentation on creating an OAuth 1.0a signature. */
    @Test
    fun oauthSignatureMatchesTheKnownAnswer() {
        val oauth = TreeMap<String, String?>(mapOf(
            "oauth_consumer_key" to "xvz1evFS4wEEPTGEFPHBog",
            "oauth_nonce" to "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg",
            "oauth_signature_method" to "HMAC-SHA1",
            "oauth_timestamp" to "1318622958",
            "oauth_token" to "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd",
            "oauth_version" to "1.0"))
        val request = TreeMap<String, String?>(mapOf("include_entities" to "true", "status" to "Hello Ladies + Gentlemen, a signed OAuth request!"))
        val url = "https://api.twitter.com/1.1/statuses/update.json"
        val consumerSecret = "kAzPIfP79Ty20p7aeg5IA8N2EOpkZ0VliBBeS8T7aCc"
        val tokenSecret = "LsukesMgRwP8rfpOu3erTl4C94tRXMEQjU6YOh0gV"
        // The method is passed lower-case here and upper-case to getOAuthHeader, yet both give the
        // same signature. The header lists parameters in sorted key order and percent-encodes the
        // signature, turning + into %2B and = into %3D.
        assertEquals("hCbJxJn+pNGYRuCBiP3C0vFmvIj=", getSignature(oauth, request, url, "post", consumerSecret, tokenSecret))
        val header = getOAuthHeader(url, "POST", oauth, request, consumerSecret, tokenSecret)
        assertTrue(header, header.startsWith("OAuth oauth_consumer_key=\"xvz1evFS4wEEPTGEFPHBog\", oauth_nonce="))
        assertTrue(header, header.contains("oauth_signature=\"hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D\", oauth_signature_method=\"HMAC-SHA1\""))
    }

    @Test
    fun customSponsorsJoinReplaceAndLeaveAllSponsorsByName() {
        allSponsors = null
        // Starting from null, the first addSponsor creates the list. A second sponsor with the
        // same name but another address is not added.
        val gym = CustomSponsor("gym@example.com").apply { name = "Gym" }
        addSponsor(gym)
        addSponsor(CustomSponsor("other@example.com").apply { name = "Gym" })
        assertEquals(listOf<Sponsor>(gym), allSponsors)

        val renamed = CustomSponsor("gym@example.com").apply { name = "Big Gym" }
        // Updating an existing name replaces that entry in place. Updating an absent name appends
        // the sponsor, so the list becomes [renamed, gym].
        updateAllSponsorsByName("Gym", renamed)
        updateAllSponsorsByName("Nobody", gym)
        assertEquals(listOf<Sponsor>(renamed, gym), allSponsors)
        // removeByName drops only the entry still named "Gym" and keeps the renamed one.
        allSponsors!!.removeByName("Gym")
        assertEquals(listOf<Sponsor>(renamed), allSponsors)
    }
}
