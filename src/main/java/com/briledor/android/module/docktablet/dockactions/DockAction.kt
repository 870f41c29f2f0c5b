package com.briledor.android.module.docktablet.dockactions

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import app.util.AppUtils

/**
 * Dock shortcut to one kind of app. The own app is preferred; without it, prepare falls back to
 * the device's default app of the same intent category.
 */
class DockAction(
        val title: String,
        @DrawableRes val iconRes: Int,
        private val ownPackageName: String,
        private val category: String
) {

    @DrawableRes
    val selectedIconRes: Int? = null

    val selected: Boolean = false

    /**
     * The package to launch: the own one unless prepare finds it missing and another app handles
     * the category.
     */
    var packageName: String = ownPackageName
        private set

    /**
     * Legacy launch action of the own app, used when launching the package fails.
     */
    val intentAction: String = "$ownPackageName.ACTION_OPEN"

    fun prepare(context: Context) {
        packageName = if (AppUtils.isPackageInstalled(context, ownPackageName)) {
            ownPackageName
        } else {
            AppUtils.resolveDefaultHandler(context, Intent(Intent.ACTION_MAIN).addCategory(category)) ?: ownPackageName
        }
    }
}
