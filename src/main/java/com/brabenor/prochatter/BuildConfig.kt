package com.brabenor.prochatter

/**
 * Build settings that Gradle's generated BuildConfig held. shouldSendRequest is true: the app
 * really sends its requests to Facebook and Twitter.
 */
object BuildConfig {
    const val shouldSendRequest = true
}
