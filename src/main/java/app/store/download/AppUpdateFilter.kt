/*
 * Turns the server's app list into sorted AppUpdate items for this device and checks whether any
 * still need work. filterAppUpdates builds an AppUpdate per entry, calls prepare to set its
 * default status, drops entries that isApiAppForDevice rejects and marks installed apps that are
 * already current as FINISHED. The result is ordered by UpdateStatusComparator, so offered updates
 * come before new apps, and both come before every other status.
 */
package app.store.download

import android.content.Context
import android.os.Build
import app.store.UpdatesResponse.App
import app.store.updateitem.AppUpdate
import app.store.updateitem.AppUpdate.AppUpdateStatus.*
import app.ui.ext.versionCodeCompat
import app.util.AppLog
import app.util.AppUtils
import app.util.PlatformCheck

class AppUpdateFilter {

    companion object {

        /**
         * True as soon as one item is for an installed package and is not FINISHED; an empty list
         * gives false.
         */
        fun hasPendingUpdates(appUpdates: List<AppUpdate>): Boolean {
            for (appUpdate in appUpdates) {
                if (appUpdate.hasUpdate && appUpdate.status != FINISHED) {
                    return true
                }
            }

            return false
        }

        fun filterAppUpdates(context: Context, apiApps: List<App>): List<AppUpdate> {
            val appUpdates = ArrayList<AppUpdate>()

            for (apiApp in apiApps) {
                val pInfo = AppUtils.getPackageInfo(context, apiApp.packageName)
                // prepare has to run before the FINISHED check, since it assigns the default
                // status that the check may overwrite; firstStatus keeps that default.
                val appUpdate = AppUpdate(apiApp, pInfo)
                appUpdate.prepare(context)

                // filter for model and sdk version
                if (isApiAppForDevice(context, apiApp)) {
                    // if the installed version is already up to date, we mark it as FINISHED
                    if (pInfo != null && apiApp.versionCode <= pInfo.versionCodeCompat) {
                        // For example, server versionCode 40 or 42 against installed 42 gives
                        // FINISHED, while 43 keeps NEW_UPDATE_AVAILABLE.
                        appUpdate.status = FINISHED
                    }

                    appUpdates.add(appUpdate)
                }

                // Logged for every entry, including ones the device filter dropped.
                AppLog.log("AppUpdatesWorker", "filterAppUpdatesForDevice: ${appUpdate.status}")
            }

            // sort elements by status priority
            if (appUpdates.size > 1) {
                // The sort is stable, so items of equal rank keep server order; FINISHED,
                // NEW_APP_AVAILABLE, NEW_UPDATE_AVAILABLE becomes NEW_UPDATE_AVAILABLE,
                // NEW_APP_AVAILABLE, FINISHED.
                appUpdates.sortWith(UpdateStatusComparator())
            }

            // return copy of list
            return ArrayList(appUpdates)
        }

        /**
         * An app fits when its device list names the fixed model string or a matching form factor,
         * and the device's SDK level lies in the app's min..max range.
         */
        fun isApiAppForDevice(context: Context, apiApp: App): Boolean {
            val deviceModel = "sa1"
            val isPhone = PlatformCheck.isPhone(context)
            val isTablet = PlatformCheck.isTablet(context)
            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: sampleModel=$deviceModel isPhone=$isPhone isTablet=$isTablet")
            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: devices api=${apiApp.devices}")

            // filtering device and models
            var isForModel = apiApp.devices.any { it == deviceModel }

            // The generic "tablet" and "phone" entries are checked only when the exact model is
            // not listed.
            if (!isForModel) {
                isForModel = apiApp.devices.any { device ->
                    (device == "tablet" && isTablet) || (device == "phone" && isPhone)
                }
            }

            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: isForModel=$isForModel")

            // filter only by android versions
            val deviceSdkVersion = Build.VERSION.SDK_INT
            val minSdkVersion = apiApp.minSdkVersion
            val maxSdkVersion = apiApp.maxSdkVersion
            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: deviceSdkVersion=$deviceSdkVersion")
            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: minSdkVersion=$minSdkVersion maxSdkVersion=$maxSdkVersion")

            // Both bounds are inclusive: with min 26 and max 30, SDK 30 passes and 31 fails; a min
            // above max gives an empty range that rejects every device.
            val isForSdkVersion = deviceSdkVersion in minSdkVersion..maxSdkVersion

            AppLog.log("AppUpdatesWorker", "isApiAppForDevice: isForSdkVersion=$isForSdkVersion")

            return isForModel && isForSdkVersion
        }

        /**
         * Comparator class
         */
        class UpdateStatusComparator : Comparator<AppUpdate> {
            /**
             * A null status ranks with the rest (2).
             */
            override fun compare(o1: AppUpdate, o2: AppUpdate): Int {
                val s1 = when(o1.status) {
                    NEW_UPDATE_AVAILABLE -> 0
                    NEW_APP_AVAILABLE -> 1
                    else -> 2
                }

                val s2 = when(o2.status) {
                    NEW_UPDATE_AVAILABLE -> 0
                    NEW_APP_AVAILABLE -> 1
                    else -> 2
                }

                return s1.compareTo(s2)
            }
        }
    }
}
