package com.brabenor.prochatter

import android.app.Application
import timber.log.Timber

/**
 * Plants Timber's tree once a process, so that what the app logs reaches Android's log.
 */
open class ProChattrrApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
