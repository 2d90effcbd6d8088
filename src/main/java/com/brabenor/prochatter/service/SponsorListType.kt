/*
 * Gson type token for reading a JSON array as a List of Sponsor.
 */
package com.brabenor.prochatter.service

import com.google.gson.reflect.TypeToken
import com.brabenor.prochatter.model.Sponsor

internal class SponsorListType : TypeToken<List<Sponsor>>() {
}
