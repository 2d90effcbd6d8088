@file:JvmName("ProChattrrAboutFragmentKt")

package com.brabenor.prochatter.fragment

/**
 * Selects the license text in showLibrary.
 */
const val LIBRARY_MIT = 0
const val LIBRARY_APACHE = 1
const val FACEBOOK_PLATFORM = 2
