/*
 * Wraps one server app entry together with the matching installed package, if any, as a list item
 * with a mutable update status. prepare must run first: it sets the cache file path, whether the
 * package is installed, and the default status, which also becomes firstStatus. Localized text
 * comes from findLocalizedInfo, and getStatusString maps each status to a display string. Identity
 * for equals, hashCode and isSameApp is the server entry plus the package info, never the status
 * or progress.
 */
package app.store.updateitem

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import app.store.UpdatesResponse
import app.store.UpdatesResponse.App
import app.store.updateitem.AppUpdate.AppUpdateStatus.*
import app.ui.ext.string
import app.ui.model.ListItem
import app.util.AppLog
import app.util.AppUtils
import app.util.HashUtils
import com.briledor.android.store.internal.R
import java.io.File
import java.util.Locale

class AppUpdate(
    val appApi: UpdatesResponse.App,
    val packageInfo: PackageInfo?
) : ListItem {

    override val itemId: Long = HashUtils.hash(appApi.packageName)

    /**
     * firstStatus takes each value assigned while status is still null, so after the first
     * non-null assignment it stays fixed unless status is set back to null.
     */
    var status: AppUpdateStatus? = null
        set(value) {
            // remember the very first status that was assigned
            if (field == null) {
                firstStatus = value
            }
            field = value
        }

    var firstStatus: AppUpdateStatus? = null
        private set

    var cacheFile: File? = null
        private set

    var hasUpdate: Boolean = false
        private set

    /**
     * Download percentage shown for DOWNLOAD_IN_PROGRESS; -1 until some other value is set.
     */
    var downloadProgress: Int = -1

    override fun isSameApp(item: ListItem): Boolean {
        if (item is AppUpdate) {
            return item.packageInfo == packageInfo && item.appApi == appApi
        }
        return false
    }

    override fun isSameContent(item: ListItem): Boolean {
        return ListItem.defaultSameContent(this, item)
    }

    /**
     * For package "a.b" at versionCode 42 the cache file is a.b-v42.apk in the external cache
     * directory; hasUpdate only means the package is installed, not that its installed version is
     * older.
     */
    fun prepare(context: Context) {
        // set cache file
        cacheFile = File(context.externalCacheDir, "${appApi.packageName}-v${appApi.versionCode}.apk"
        )

        // hasUpdate ?
        hasUpdate = AppUtils.isPackageInstalled(context, appApi.packageName)

        // default status
        status = if (hasUpdate) {
            NEW_UPDATE_AVAILABLE
        } else {
            NEW_APP_AVAILABLE
        }
    }

    fun findAbiVariant(): App.Apk? {
        // first supported ABI, in the device's order of preference, that has an apk
        for (abi in Build.SUPPORTED_ABIS) {
            if (appApi.apks.containsKey(abi)) {
                return appApi.apks[abi]
            }
        }

        // Null when none of the device's ABIs has an apk in the entry.
        return null
    }

    /**
     * Falls back from the default locale's language code to "en" and then to any entry; null when
     * details are missing or empty.
     */
    fun findLocalizedInfo(): App.Details? {
        val details = appApi.details ?: return null
        // no details at all
        if(details.isEmpty()) return null
        val languageCode = Locale.getDefault().language.lowercase(Locale.getDefault())
        return when {
            details.containsKey(languageCode) -> details[languageCode]
            details.containsKey("en") -> details["en"]
            else -> details.values.firstOrNull()
        }
    }

    /**
     * Both text properties repeat the lookup on each read and show " --- " when no details or no
     * value is present.
     */
    val appName: String get() {
        return findLocalizedInfo()?.label ?: " --- "
    }

    val description: String get() {
        return findLocalizedInfo()?.description ?: " --- "
    }

    fun getStatusString(context: Context): String {
        AppLog.log("AppUpdate", "getStatusString: status=$status")
        return when (status) {
            null -> "Unknown"
            NEW_APP_AVAILABLE -> context.string(R.string.store_app_update_status_new_app)
            NEW_UPDATE_AVAILABLE -> context.string(R.string.store_app_update_status_new_update)
            // Progress is appended right after the label, so 42 yields the label followed by
            // "42%".
            DOWNLOAD_IN_PROGRESS -> context.string(R.string.store_app_update_status_download_in_progress) + "$downloadProgress%"
            DOWNLOAD_PENDING -> context.string(R.string.store_app_update_status_download_pending)
            DOWNLOAD_ERROR -> context.string(R.string.store_app_update_status_download_error)
            READY_TO_INSTALL -> context.string(R.string.store_app_update_status_ready_to_install)
            INSTALL_PENDING -> context.string(R.string.store_app_update_status_install_pending)
            INSTALL_IN_PROGRESS -> context.string(R.string.store_app_update_status_install_in_progress)
            INSTALL_ERROR -> context.string(R.string.store_app_update_status_install_error)
            FINISHED -> context.string(R.string.store_app_update_status_install_finished)
            GENERIC_ERROR -> context.string(R.string.store_app_update_status_generic_error)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            other is AppUpdate && this.appApi == other.appApi && this.packageInfo == other.packageInfo
        }
    }

    override fun hashCode(): Int {
        // Combines the same two fields that equals compares, using 0 for a missing package, so
        // equal items hash alike.
        return 31 * this.appApi.hashCode() + (this.packageInfo?.hashCode() ?: 0)

    }

    override fun toString(): String {
        return "AppUpdate(appApi=$appApi, packageInfo=$packageInfo)"
    }

    enum class AppUpdateStatus {
        NEW_APP_AVAILABLE,
        NEW_UPDATE_AVAILABLE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_ERROR,
        READY_TO_INSTALL,
        INSTALL_PENDING,
        INSTALL_IN_PROGRESS,
        INSTALL_ERROR,
        FINISHED,
        GENERIC_ERROR
    }

}
