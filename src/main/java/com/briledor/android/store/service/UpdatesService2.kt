/*
 * Runs app-store update work in an Android service that a UI binds to. It fetches the update list
 * from the store API, filters and caches it, and drives each app through download, install, launch
 * or uninstall according to its status. DownloadWorker and InstallWorker report back through
 * listener callbacks, and the service relays changes to one bound UpdateListener and to a status
 * notification. Install and uninstall screens are started by the UI, which must pass their results
 * back through handleActivityResult.
 */
package com.briledor.android.store.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import app.store.StoreApi
import app.store.UpdatesResponse
import app.store.download.AppStatusNotifier
import app.store.download.AppUpdateFilter
import app.store.download.DownloadWorker
import app.store.download.InstallWorker
import app.store.updateitem.AppUpdate
import app.store.updateitem.AppUpdate.AppUpdateStatus
import app.ui.ext.getString
import app.ui.ext.show
import app.util.AppLog
import app.util.AppUtils
import app.util.CoroutineRunner
import app.util.analytics.Analytics
import com.briledor.android.store.api.FileDownloader
import com.briledor.android.store.internal.R

class UpdatesService2 : Service(), DownloadWorker.DownloadListener, InstallWorker.InstallListener
{
	override fun onBind(intent: Intent?): IBinder?
	{
		AppLog.log("UpdatesService", "onBind: $this")
		return binder
	}

	// Callbacks to the bound UI. requestActivity asks it to launch a system screen and report the
	// result back to handleActivityResult.
	interface UpdateListener : FileDownloader.Listener
	{
		fun onUpdatesLoaded(result: Result<List<AppUpdate>>)
		fun onUninstalled()
		fun requestActivity(intent: Intent, requestCode: Int?)
		fun onUpdateChanged(appUpdate: AppUpdate)
	}

	// Created in onCreate, so hasPendingWork and onUnbind depend on onCreate having run.
	private lateinit var downloadWorker: DownloadWorker
	private lateinit var installWorker: InstallWorker

	// Filtered list from the last non-empty fetch, written only by convertToUpdates.
	private var pendingUpdates: ArrayList<AppUpdate>? = null
	// At most one listener. Every callback uses a safe call, so events raised while it is null are
	// dropped.
	var listener: UpdateListener? = null
		set(value)
		{
			field = value; AppLog.log(
				"UpdatesService",
				"set listener = $value"
			)
		}

	private val binder: Binder = UpdatesBinder()

	override fun onCreate()
	{
		super.onCreate()
		// Shows a visible marker when the API points at the debug base URL.
		if (StoreApi.getBaseUrl() == "http://android.store.example/store-debug/") show(this, "INTERNAL URL")
		downloadWorker = DownloadWorker(this.applicationContext, this)
		installWorker = InstallWorker(this.applicationContext, this)
		AppStatusNotifier.showStatus(
			applicationContext,
			titleRes = R.string.store_app_update_notification_title,
			messageRes = R.string.store_app_update_notification_content_see_information
		)
		AppLog.log("UpdatesService", "onCreate: $this")
	}

	override fun onDestroy()
	{
		AppStatusNotifier.cancel(this)
		AppLog.log("UpdatesService", "onDestroy: $this")
		super.onDestroy()
	}

	override fun onUnbind(intent: Intent): Boolean
	{
		AppLog.log("UpdatesService", "onUnbind: $this")
		AppLog.log(TAG, "onUnbind: isDownloads=${downloadWorker.hasPendingWork} isInstalls=${installWorker.hasPendingInstalls}")
		// Keeps the service running after the UI unbinds while downloads or installs remain;
		// otherwise it stops.
		if (!hasPendingWork) stopSelf()
		return super.onUnbind(intent)
	}

	fun onUiResume()
	{
		AppLog.log(TAG, "onUiResume: installWorker.isInstalls()=${installWorker.hasPendingInstalls}")
		if (installWorker.hasPendingInstalls) installWorker.resumeInstalls()
	}

	fun loadUpdates(refresh: Boolean)
	{
		val cached = pendingUpdates
		// Returns the cached list as a copy unless a refresh is asked for. The cache holds the last
		// non-empty fetch; an empty fetch clears it, so the next load asks the server again.
		if (cached != null && !refresh) listener?.onUpdatesLoaded(Result.success(cached.toList()))
		else CoroutineRunner.launch {
			AppStatusNotifier.showStatus(
				applicationContext,
				titleRes = R.string.store_app_update_notification_title,
				messageRes = R.string.store_app_update_notification_content_search_updates
			)
			// runCatching captures failures from both the request and the await, so the status
			// reset below always runs.
			val res: Result<UpdatesResponse> = kotlin.runCatching { repository.fetchUpdates().await() }
			// The search has ended, whether it failed or not.
			AppStatusNotifier.showStatus(
				applicationContext,
				titleRes = R.string.store_app_update_notification_title,
				messageRes = R.string.store_app_update_notification_content_see_information
			)
			// On failure the listener gets the error; the success branch is skipped, and the cache
			// is left unchanged.
			res.exceptionOrNull()?.let {
				listener?.onUpdatesLoaded(Result.failure(it))
				Analytics.logEvent(this@UpdatesService2, "error_no_network")
			}
			if (res.isSuccess)
			{
				val resp = res.getOrThrow()
				if (resp.apps.isNotEmpty())
				{
					// convertToUpdates also refills pendingUpdates, which is why this branch does
					// not set the cache itself.
					val data = convertToUpdates(resp.apps)
					var cnt = 0
					for (au in data)
					{
						// For example, 5 filtered apps with 2 in NEW_UPDATE_AVAILABLE set
						// num_updates to "2" and num_all to "5".
						if (au.status == AppUpdateStatus.NEW_UPDATE_AVAILABLE) cnt++
					}
					Analytics.setUserProperty(this@UpdatesService2, "num_updates", cnt.toString())
					Analytics.setUserProperty(this@UpdatesService2, "num_all", data.size.toString())

					listener?.onUpdatesLoaded(Result.success(data))
				}
				else
				{
					pendingUpdates = null
					listener?.onUpdatesLoaded(Result.success(listOf<AppUpdate>()))
				}
			}
		}
	}

	fun convertToUpdates(apps: List<UpdatesResponse.App>): List<AppUpdate>
	{
		val updates = AppUpdateFilter.filterAppUpdates(this, apps)
		pendingUpdates = ArrayList(updates)
		return updates
	}

	fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	{
		// 90: install request, 91: uninstall request
		if (requestCode == 90)
		{
			installWorker.onInstallIntentResult(requestCode, resultCode, data)
		}
		else if (requestCode == 91)
		{
			// Passing true bypasses the cache, so the list is fetched again after an uninstall.
			listener?.onUninstalled()
			loadUpdates(true)
		}
	}

	// Chooses an action from the current status. New apps and updates start a download, errors
	// re-enqueue it, a pending download is removed, READY_TO_INSTALL and INSTALL_PENDING go to the
	// installer, and FINISHED launches the app. Any other status does nothing; a null status is
	// only logged.
	fun actionAppUpdate(appUpdate: AppUpdate)
	{
		val status = appUpdate.status
		if (status == null)
		{
			AppLog.log(TAG, "actionAppUpdate: STATUS NULL !!!")
			return
		}
		AppLog.log(TAG, "actionAppUpdate: ${appUpdate.appName} $status")
		when (status)
		{
			AppUpdateStatus.NEW_APP_AVAILABLE,
			AppUpdateStatus.NEW_UPDATE_AVAILABLE,
			-> {
				downloadWorker.enqueueUpdate(appUpdate)
				Analytics.logEvent(this, "process_started", "package_name", appUpdate.packageInfo?.packageName)
				Analytics.logEvent(this, "process_download_app", "package_name", appUpdate.packageInfo?.packageName)
			}
			AppUpdateStatus.DOWNLOAD_PENDING,
			AppUpdateStatus.DOWNLOAD_IN_PROGRESS,
			-> {
				downloadWorker.removeAppUpdate(appUpdate)
			}
			AppUpdateStatus.FINISHED,
			-> {
				AppUtils.startIntent(this, AppUtils.getLaunchIntent(this, appUpdate.packageInfo?.packageName!!))
			}
			AppUpdateStatus.DOWNLOAD_ERROR,
			AppUpdateStatus.INSTALL_ERROR,
			AppUpdateStatus.GENERIC_ERROR,
			-> {
				downloadWorker.enqueueUpdate(appUpdate)
			}
			AppUpdateStatus.READY_TO_INSTALL,
			AppUpdateStatus.INSTALL_PENDING,
			-> {
				installWorker.addAppUpdate(appUpdate)
			}
			else -> {
			}
		}
	}

	fun requestUninstall(appUpdate: AppUpdate)
	{
		// EXTRA_RETURN_RESULT makes the uninstall screen return a result, which arrives in
		// handleActivityResult under code 91.
		val packageUri = Uri.parse("package:" + appUpdate.appApi.packageName)
		val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri)
		uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
		listener?.requestActivity(uninstallIntent, 91)
	}

	override fun onInstallIntent(intent: Intent)
	{
		// The result of this install screen comes back under code 90 and is handed to
		// InstallWorker.onInstallIntentResult.
		listener?.requestActivity(intent, 90)
	}

	override fun onDownloadFinished(appUpdate: AppUpdate)
	{
		// A finished download goes straight to the install queue.
		installWorker.addAppUpdate(appUpdate)
	}

	override fun onDownloadFailed(appUpdate: AppUpdate, error: Throwable?)
	{
		// A cancel restores the status the update had before the action, so it can be started
		// again. Any other error sets DOWNLOAD_ERROR, which actionAppUpdate treats as a retry.
		if (error is FileDownloader.DownloadCanceledException)
		{
			appUpdate.status = appUpdate.firstStatus
			AppStatusNotifier.showStatus(
				applicationContext,
				titleRes = R.string.store_app_update_notification_title,
				messageRes = R.string.store_app_update_notification_content_see_information
			)
		}
		else
		{
			appUpdate.status = AppUpdateStatus.DOWNLOAD_ERROR
			AppStatusNotifier.showStatus(this, title = appUpdate.appName, message = appUpdate.getStatusString(this))
		}
		// This is logged in both cases, with "n/a" when no error message exists.
		Analytics.logEvent(
			this,
			"process_error_download",
			"package_name",
			appUpdate.packageInfo?.packageName,
			"exception",
			error?.message ?: "n/a"
		)
		error?.let {
			Analytics.logException(it)
		}
		listener?.onUpdateChanged(appUpdate)
	}

	override fun onAppUpdateChanged(appUpdate: AppUpdate)
	{
		AppLog.log(TAG, "onAppUpdateChanged: listener=$listener appUpdate=${appUpdate.appName} ${appUpdate.status}")
		listener?.onUpdateChanged(appUpdate)
		// DOWNLOAD_IN_PROGRESS shows the in-progress text, INSTALL_PENDING and INSTALL_IN_PROGRESS
		// show the download-completed text, and other statuses show the update's own status
		// string.
		AppStatusNotifier.showStatus(
			this,
			title = appUpdate.appName,
			message = if (appUpdate.status == AppUpdateStatus.DOWNLOAD_IN_PROGRESS)
				getString(this, R.string.store_app_update_status_download_in_progress) else
				if (appUpdate.status == AppUpdateStatus.INSTALL_PENDING || appUpdate.status == AppUpdateStatus.INSTALL_IN_PROGRESS)
					getString(this, R.string.store_app_update_notification_content_download_completed) else appUpdate.getStatusString(this)
		)
	}

	inner class UpdatesBinder : Binder()
	{
		/**
		 * Returns the service instance itself, so a bound client calls its methods directly.
		 */
		fun getService(): UpdatesService2 = this@UpdatesService2
	}

	fun onReserved()
	{
	}

	// Created when the service is constructed; loadUpdates calls fetchUpdates on it.
	val repository = StoreApi.createService()

	val hasPendingWork: Boolean
		get()
		{
			// True while either worker still has queued work.
			return downloadWorker.hasPendingWork || installWorker.hasPendingInstalls
		}

	companion object
	{
		private const val TAG = "UpdatesService2"
		fun start(context: Context)
		{
			// A started service keeps running after the UI unbinds, until onUnbind calls stopSelf.
			context.startService(Intent(context, UpdatesService2::class.java))
		}
	}
}
