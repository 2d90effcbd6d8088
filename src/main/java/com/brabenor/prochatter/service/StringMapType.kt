/*
 * Gson type token for reading a JSON object as a String-to-String map.
 */
package com.brabenor.prochatter.service

import com.google.gson.reflect.TypeToken

internal class StringMapType : TypeToken<Map<String, String>>() {
}
