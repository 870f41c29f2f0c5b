/*
 * Builds the dock's five shortcut actions, each pairing a localized title and icon with a
 * preferred package and an intent category, and hands them to the callback wrapped in a Result
 * instead of returning them or throwing. The work runs on the calling thread, so the callback has
 * already run by the time loadActions returns.
 */
package com.briledor.android.module.docktablet.dockactions

import android.content.Context
import android.content.Intent
import com.briledor.android.module.docktablet.R

/**
 * Builds the dock's five actions in slot order: home, mails, internet, photos, contacts.
 */
object DockActionsLoader {

    /**
     * Runs synchronously; any failure is passed to the callback as a failed result.
     */
    fun loadActions(context: Context, callback: (Result<Array<DockAction>>) -> Unit) {
        // runCatching turns any exception from the string lookups or the constructors, such as a
        // missing resource, into Result.failure instead of letting it reach the caller.
        val result = runCatching {
            // No prepare call happens here, so each action's packageName is still its own package
            // until a caller prepares it against the installed apps.
            arrayOf(
                    DockAction(context.getString(R.string.dock_tablet_action_home),
                            R.drawable.dock_tablet_ic_action_home,
                            "com.briledor.android.tablet.launcher", Intent.CATEGORY_HOME),
                    DockAction(context.getString(R.string.dock_tablet_action_mails),
                            R.drawable.dock_tablet_ic_action_mails,
                            "com.briledor.android.email", Intent.CATEGORY_APP_EMAIL),
                    DockAction(context.getString(R.string.dock_tablet_action_internet),
                            R.drawable.dock_tablet_ic_action_internet,
                            "com.briledor.android.browser", Intent.CATEGORY_APP_BROWSER),
                    DockAction(context.getString(R.string.dock_tablet_action_photos),
                            R.drawable.dock_tablet_ic_action_photos,
                            "com.briledor.android.gallery", Intent.CATEGORY_APP_GALLERY),
                    DockAction(context.getString(R.string.dock_tablet_action_contacts),
                            R.drawable.dock_tablet_ic_action_contacts,
                            "com.briledor.android.contacts", Intent.CATEGORY_APP_CONTACTS)
            )
        }
        // The callback is called once, with either all five actions or the single failure.
        callback(result)
    }
}
