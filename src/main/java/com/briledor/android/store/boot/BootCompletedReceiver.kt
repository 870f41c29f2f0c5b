/*
 * Schedules BootJobService when the system reports boot completed, and ignores other actions or a
 * null context.
 */
package com.briledor.android.store.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && null != context) {
            BootJobService.scheduleJob(context)
        }
    }
}
