/*
 * Runs the update check once the device has booted. scheduleJob registers a job with id 0 that
 * needs an unmetered network and does nothing before Android M. When the job starts online, it
 * starts CheckUpdatesTask to post a notification and reports its work as done.
 */
package com.briledor.android.store.boot

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import app.store.checkupdates.CheckUpdatesTask
import app.util.NetworkUtils

class BootJobService : JobService() {

    companion object {
        fun scheduleJob(context: Context) {
            // getSystemService with a Class argument is only available from API 23, so older
            // devices get no job.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            val componentName = ComponentName(context, BootJobService::class.java)
            // Scheduling again with the same id replaces the pending job instead of adding a
            // second one.
            val jobInfoBuilder = JobInfo.Builder(0, componentName)
            jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            jobInfoBuilder.setRequiresCharging(false)
            jobInfoBuilder.setRequiresDeviceIdle(false)
            val jobInfo: JobInfo = jobInfoBuilder.build()
            val jobScheduler = context.getSystemService(JobScheduler::class.java)
            jobScheduler.schedule(jobInfo)
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (NetworkUtils.isOnline(applicationContext)) {
            val task = CheckUpdatesTask()
            task.startToPostNotification(applicationContext)
            // Returning false tells the scheduler nothing keeps running for this job after the
            // task is started.
            return false
        }
        // When offline, the job ends at once and asks to be rescheduled, so the check runs later.
        jobFinished(params, true)
        return true
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        // Returning false means the job is not retried if the system stops it early.
        return false
    }
}
