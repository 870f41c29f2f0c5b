package app.util

import android.content.Context

/**
 * Form factor and device type. A tablet has a smallest width of at least 600dp; anything else is
 * a phone.
 */
object PlatformCheck {

    private const val TABLET_LAUNCHER_PACKAGE = "com.briledor.android.tablet.launcher"
    private const val PHONE_LAUNCHER_PACKAGE = "com.briledor.android.launcher"

    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600

    fun isPhone(context: Context): Boolean = !isTablet(context)

    object DeviceTypeHelper {

        fun isTabletDevice(context: Context): Boolean = PlatformCheck.isTablet(context)

        /**
         * Managed devices have the launcher for their form factor installed.
         */
        fun isManagedDevice(context: Context): Boolean =
            AppUtils.isPackageInstalled(
                context,
                if (PlatformCheck.isTablet(context)) PlatformCheck.TABLET_LAUNCHER_PACKAGE
                else PlatformCheck.PHONE_LAUNCHER_PACKAGE
            )

        fun isStandardDevice(context: Context): Boolean = !isManagedDevice(context)
    }
}
