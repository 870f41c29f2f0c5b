/*
 * Returns longVersionCode from API 28 onward, and otherwise the deprecated int versionCode widened
 * to Long.
 */
package app.ui.ext

import android.content.pm.PackageInfo
import android.os.Build

@Suppress("DEPRECATION")
val PackageInfo.versionCodeCompat: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
