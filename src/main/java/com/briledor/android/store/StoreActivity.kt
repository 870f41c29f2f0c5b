/*
 * Acts as the store's main screen. Creation inflates the layout, sends device and app-version
 * details to analytics as user properties in the background, and logs a create event. Pause and
 * resume switch the shared foreground flag on StoreApplication, and each resume logs another
 * event. A new intent replaces the stored one.
 */
package com.briledor.android.store

import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.device.info.DeviceInfoActivity
import app.util.AppUtils
import app.util.CoroutineRunner
import app.util.SimUtils
import app.util.analytics.Analytics
import com.briledor.android.store.internal.R
import kotlinx.coroutines.Job

class StoreActivity : DeviceInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.store_activity_main)
        updateAnalyticsProperties()
        Analytics.trackEvent(this, "store_create")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later calls to getIntent see the newest launch intent
        // instead of the one that first created the activity.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        StoreApplication.isAppInForeground = false
    }

    override fun onResume() {
        // The flag is set before super.onResume, so it is already true while the rest of the
        // resume work runs.
        StoreApplication.isAppInForeground = true
        super.onResume()
        Analytics.trackEvent(this,"store_resume")


    }

    /**
     * Returns the Job from CoroutineRunner.run, so the package lookups and SIM checks run there
     * rather than inline in onCreate.
     */
    fun updateAnalyticsProperties(): Job = CoroutineRunner.run {
        val context = this@StoreActivity
        val properties = mapOf(
            Pair("launcher_version", AppUtils.getVersionCode(context, "com.briledor.android.tablet.launcher").toString()),
            Pair("gallery_version", AppUtils.getVersionCode(context, "com.briledor.android.gallery").toString()),
            Pair("mail_version", AppUtils.getVersionCode(context, "com.briledor.android.email").toString()),
            Pair("browser_version", AppUtils.getVersionCode(context, "com.briledor.android.browser").toString()),
            Pair("store_version", AppUtils.getVersionCode(context, "com.briledor.android.store").toString()),
            Pair("contacts_version", AppUtils.getVersionCode(context, "com.briledor.android.contacts").toString()),
            Pair("default_home", AppUtils.getHomePackage(context)),
            Pair("default_browser", AppUtils.getBrowserPackage(context)),
            Pair("fingerprint", Build.FINGERPRINT),
            Pair("model", Build.MODEL),
            Pair("brand", Build.BRAND),
            Pair("sim_support", SimUtils.isSimSupported(context).toString()),
            Pair("sim_present", SimUtils.isSimPresent(context).toString())
        )
        // All thirteen properties are sent in one call, and each value is a string.
        Analytics.setUserProperties(this@StoreActivity, properties)
    }
}
