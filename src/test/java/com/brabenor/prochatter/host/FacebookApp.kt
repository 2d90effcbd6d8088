/*
 * A plain stand-in for the Facebook app (com.facebook.katana), the host's part for the personal
 * Facebook share: its platform provider names the protocol versions it speaks, and its share
 * activity reads each shared medium through the app's own provider and answers a completed post.
 */
package com.brabenor.prochatter.host

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.atomic.AtomicLong

object FacebookApp {
    private const val PACKAGE = "com.facebook.katana"
    private val postIds = AtomicLong(10001_000)

    /** The bytes of each medium the share activity read, in order. */
    val sharedMedia = mutableListOf<ByteArray>()

    class PlatformProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("version")).apply { for (version in listOf(20170417, 20160327, 20141218)) addRow(arrayOf(version)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    class ShareActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val bridge = intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS)!!
            val args = intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)!!
            @Suppress("DEPRECATION")
            for (medium in args.getParcelableArrayList<Bundle>("MEDIA")!!)
                sharedMedia += contentResolver.openInputStream(Uri.parse(medium.getString("uri")))!!.use { it.readBytes() }
            setResult(RESULT_OK, Intent()
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, intent.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0))
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, Bundle().apply {
                    putString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING, bridge.getString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING))
                })
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, Bundle().apply {
                    putString("completionGesture", "post")
                    putString("postId", postIds.incrementAndGet().toString())
                }))
            finish()
        }
    }

    /** Installs the app on the device, which the SDK then trusts as on a debug build in an emulator. */
    fun install() {
        sharedMedia.clear()
        val app = RuntimeEnvironment.getApplication()
        val appInfo = ApplicationInfo().apply { packageName = PACKAGE }
        val provider = ProviderInfo().apply {
            authority = "$PACKAGE.provider.PlatformProvider"; packageName = PACKAGE
            name = PlatformProvider::class.java.name; applicationInfo = appInfo
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE; applicationInfo = appInfo; providers = arrayOf(provider)
        })
        Robolectric.buildContentProvider(PlatformProvider::class.java).create(provider)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage(PACKAGE).addCategory(Intent.CATEGORY_DEFAULT),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = PACKAGE; name = ShareActivity::class.java.name; applicationInfo = appInfo } })
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // the SDK keeps the first test's application
        FacebookSdk.getApplicationContext().applicationInfo.let { it.flags = it.flags or ApplicationInfo.FLAG_DEBUGGABLE }
        ShadowBuild.setBrand("generic")
    }

    /**
     * The call the SDK started from caller goes to the share activity (or, with no app installed,
     * to the SDK's own activity that it names), and its answer comes back.
     */
    fun answer(caller: Activity, by: Class<out Activity> = ShareActivity::class.java) {
        val call = shadowOf(caller).nextStartedActivityForResult
        val share = Robolectric.buildActivity(by, Intent(call.intent)).setup().get()
        shadowOf(caller).receiveResult(call.intent, shadowOf(share).resultCode, shadowOf(share).resultIntent)
    }
}
