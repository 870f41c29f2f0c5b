/*
 * Static helpers that query the package manager about installed packages and start activities.
 * They also open the browser and the system settings screens. `startIntent` is the common path for
 * launching: it adds task flags, decides whether the target belongs to this app's own package
 * prefix and suppresses transition animations in that case. It reports success as a Boolean
 * instead of throwing. Lookups that hit a missing package return false, 0 or null rather than
 * raising `NameNotFoundException`.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings

class AppUtils {
    companion object {

        /**
         * A package that is not installed counts as not enabled.
         */
        fun isPackageEnabled(context: Context, pkg: String): Boolean {
            return try {
                context.packageManager.getApplicationInfo(pkg, 0)?.enabled ?: false
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Plain prefix comparison, so an empty string returns false; `startIntent` passes an empty
         * string when there is no action or package.
         */
        fun isOwnPackage(packageName: String): Boolean {
            return packageName.startsWith("com.briledor.android.")
        }

        fun isOwnAction(action: String): Boolean {
            return action.startsWith("com.briledor.android.")
        }

        fun getBrowserPackage(context: Context): String? {
            // Resolves whichever activity would handle a bare http address and returns its
            // package, or null when nothing resolves.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            return context
                .packageManager
                .resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        }

        fun getHomePackage(context: Context): String? {
            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }
            return context
                .packageManager
                .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

        }

        /**
         * Checks the FLAG_SYSTEM bit of the application flags; a missing package returns false.
         */
        fun isSystemPackage(context: Context, pkg: String): Boolean {
            return try {
                val flags = context.packageManager.getApplicationInfo(pkg, 0).flags
                (flags and ApplicationInfo.FLAG_SYSTEM) != 0
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isThirdPartyPackage(context: Context, pkg: String): Boolean {
            // Because a missing package is not a system package, an uninstalled name also returns
            // true here.
            return !isSystemPackage(
                context,
                pkg
            )
        }

        /**
         * From API 28 the full long version code is read; on older releases the int code is
         * widened. A missing package gives 0.
         */
        fun getVersionCode(context: Context, packageName: String): Long {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    context.packageManager.getPackageInfo(packageName, 0).longVersionCode
                else
                    context.packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                0
            }
        }

        @Suppress("unused", "DEPRECATION")
        @SuppressLint("WrongConstant")
        fun openNotificationPanel(context: Context): Any? {
            // Reaches the status bar service through reflection and returns what the invoked
            // method returns; any failure is printed and swallowed.
            return try {
                val statusBarService: Any = context.getSystemService("statusbar")
                val statusBarManager = Class.forName("android.app.StatusBarManager")
                val expand = statusBarManager.getMethod("expandNotificationsPanel")
                expand.invoke(statusBarService)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getLaunchIntent(context: Context, pkg: String): Intent? {
            return context.packageManager.getLaunchIntentForPackage(pkg)
        }

        fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        fun resolveDefaultHandler(context: Context, intent: Intent): String? {
            val resolveInfos: List<ResolveInfo> =
                context.packageManager.queryIntentActivities(intent, 0)

            // Prefer the default handler, else the first handler whose package is enabled
            var resolveInfo: ResolveInfo? = resolveInfos.firstOrNull { resolveInfo ->
                resolveInfo.isDefault
            }

            if (resolveInfo == null) {
                resolveInfo = resolveInfos.firstOrNull { resolveInfo ->
                    val packageName = resolveInfo.resolvePackageName
                        ?: resolveInfo.activityInfo?.packageName
                    packageName != null && isPackageEnabled(context, packageName)
                }
            }
            // Returns null when no activity matches, or when no default exists and no match has an
            // enabled package.
            return resolveInfo?.resolvePackageName ?: resolveInfo?.activityInfo?.packageName
        }

        fun startIntent(
            context: Context,
            intent: Intent?,
            clearTask: Boolean = false,
            enterAnim: Int? = null,
            exitAnim: Int? = null,
            newTask:Boolean = false
        ): Boolean {
            // Clearing the task only takes effect together with NEW_TASK, so both flags are added.
            if (clearTask && intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Starting an activity from a context that is not an Activity needs NEW_TASK, so it is
            // added whatever `newTask` says.
            if ((newTask || context !is Activity) && intent != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            AppLog.debug("Gelog", "ApplicationsUtils2 - startActivity: intent="+ intent + " context=" + context + " clearTask="+clearTask + " newTask=" + newTask+ " enterAnim=" + enterAnim + " exitAnim=" + exitAnim)

            return try {
                // The action test only counts on managed devices, while the package test checks
                // both the explicit component and the target package.
                val ownDisplayAction = PlatformCheck.DeviceTypeHelper.isManagedDevice(context)
                        && isOwnAction(intent?.action ?: "")

                val ownDisplayPackage = isOwnPackage(intent?.component?.packageName ?: "")
                        || isOwnPackage(intent?.`package` ?: "")

                val ownDisplayIntent = ownDisplayAction || ownDisplayPackage

                // Own activities are started without transition animation
                if (ownDisplayIntent) intent?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                context.startActivity(intent)

                AppLog.debug("Gelog", "ApplicationsUtils2 - startActivity: Success to start $intent")

                if (enterAnim != null && exitAnim != null)
                    (context as? Activity)?.overridePendingTransition(enterAnim, exitAnim)

                // Runs after any caller animation, so for the app's own targets the 0,0 override
                // replaces `enterAnim` and `exitAnim`.
                if (ownDisplayIntent)
                    (context as? Activity)?.overridePendingTransition(0,0)

                true
            } catch (e: Exception) {
                AppLog.debug("Gelog", "ApplicationsUtils2 - startActivity: Fail to start $intent")
                AppLog.error("Gelog", "ApplicationsUtils2 - startActivity: ", e)
                false
            }
        }

        /**
         * Wraps the action in a bare Intent and passes it to `startIntent`.
         */
        fun startAction(context: Context, action: String, clearTask: Boolean = false, enterAnim: Int? = null, exitAnim: Int? = null, newTask:Boolean = false): Boolean {
            val intent = Intent(action)
            return startIntent(context, intent, clearTask, enterAnim, exitAnim, newTask)
        }

        @Suppress("unused")
        fun startActionView(
            context: Context,
            action: String,
            clearTask: Boolean = false,
            enterAnim: Int? = null,
            exitAnim: Int? = null,
             newTask: Boolean = false
        ): Boolean {
            val intent = Intent(action)
            return startIntent(context, intent, clearTask, enterAnim, exitAnim, newTask)
        }

        fun openUrlInBrowser(context: Context, url: String?): Boolean {
            val pkg = resolveDefaultHandler(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            )

            // With a URL, the view intent is pinned to the resolved browser package, or left open
            // when none was found. Without a URL, the browser is launched to its start screen;
            // with neither, a null intent is passed on.
            val urlViewIntent = if (url != null) {
                Intent(Intent.ACTION_VIEW).apply {
                    `package` = pkg
                    data = Uri.parse(url)
                }
            } else if (pkg != null) {
                getLaunchIntent(
                    context,
                    pkg
                )
            } else {
                null
            }

            return startIntent(context, urlViewIntent)
        }

        fun openZenModeSettings(context: Context) {
            // Targets the settings activity by explicit class name, and the Boolean result is
            // ignored.
            val intent = Intent()
            intent.setClassName("com.android.settings",
                "com.android.settings.Settings\$ZenModeSettingsActivity")
            startIntent(context, intent)
        }

        fun openSettings(context: Context) {
            // Does nothing when the settings package has no launch intent; otherwise it starts in
            // a fresh, cleared task.
            getLaunchIntent(context, "com.android.settings")?.run {
                startIntent(context, this, true, newTask = true)
            }
        }

        fun openWifiSettings(context: Context) {
            // Also opens in a fresh task with the current task cleared.
            startAction(context, Settings.ACTION_WIFI_SETTINGS, true, newTask = true)
        }
    }
}
