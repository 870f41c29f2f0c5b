/*
 * Hands each received broadcast to a new CheckUpdatesTask along with the optional "packageName"
 * extra, and ignores broadcasts delivered without a context.
 */
package com.briledor.android.store.checkupdates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.store.checkupdates.CheckUpdatesTask

class CheckUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            val task = CheckUpdatesTask()
            task.startToRespondBroadcast(context, intent?.extras?.getString("packageName"))
        }
    }
}
