/*
 * Contract with a single no-argument, no-result method, settingsUpdate, for implementers.
 */
package com.brabenor.prochatter.fragment

interface ProChattrrSettingsFragment {
    fun settingsUpdate()
}
