/*
 * Immutable Facebook page record with id, name, picture URL and session token, all defaulted so it
 * can be built without arguments.
 */
package com.brabenor.prochatter.model

data class FacebookPage(val id:Long = 0, val name:String = "", val pictureUrl:String = "", val sessionToken:String = "")
