package com.brabenor.prochatter.host

import com.brabenor.prochatter.ProChattrrApplication
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.robolectric.Robolectric
import timber.log.Timber
import java.net.URL

/**
 * The host's part at start-up that Robolectric lacks: Android's URL connections are OkHttp's (the
 * JVM's own differ: they throw FileNotFoundException only for 404 and 410, and refuse a GET in
 * streaming mode), and Android installs the manifest's content providers (Picasso's, the Facebook
 * SDK's, the app's) before the application starts. robolectric.properties makes this the
 * application of the tests and the start example.
 */
class HostApplication : ProChattrrApplication() {
    override fun onCreate() {
        try {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (alreadySet: Error) {
            // one factory a JVM: an earlier test set it
        }
        // One process has one cache folder, so FileProvider keeps its roots for good; here each
        // test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        @Suppress("DEPRECATION")
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()
        for (provider in providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        // a new process has no trees planted by an earlier test's application
        Timber.uprootAll()
        super.onCreate()
    }
}
