/*
 * Acts as the screen's bridge to UpdatesService2: it starts and binds the service on ON_CREATE,
 * registers itself as the service's listener once connected, and turns the service callbacks into
 * LiveData for the UI. Calls from the screen (load, start, uninstall, activity results) go to the
 * service through safe calls, so they do nothing until the connection exists. Results come back
 * through onUpdatesLoaded and onUpdateChanged. ON_DESTROY detaches the listener and unbinds.
 */
package com.briledor.android.store.listapp

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import app.notification.UpdateNotifier
import app.store.updateitem.AppUpdate
import app.util.setLiveValue
import com.briledor.android.library.ui.views.LoadingErrorView
import com.briledor.android.library.utils.BaseAndroidViewModel
import com.briledor.android.store.api.FileDownloader
import com.briledor.android.store.internal.R
import com.briledor.android.store.service.UpdatesService2

internal class ListAppViewModel(app: Application) : BaseAndroidViewModel(app),
    UpdatesService2.UpdateListener {

    /**
     * Set only from a successful, non-empty load. It stays null until then, which
     * onServiceConnected checks to decide whether a first load is needed.
     */
    val appUpdates = MutableLiveData<List<AppUpdate>>()
    /**
     * Carries both persistent screen states (loading, error) and one-shot commands (item refresh,
     * activity launch, Idle) through the same LiveData.
     */
    val uiState = MutableLiveData<UiState?>()
    /**
     * Receives the codes from the companion object, so observers can tell found, none-found and
     * uninstalled outcomes apart.
     */
    val messageCode = MutableLiveData<Int?>()

    sealed class UiState {
        // UI states
        data class ShowLoading(val data: LoadingErrorView.Data) : UiState()
        data class ShowError(val data: LoadingErrorView.Data) : UiState()
        data class ShowDialogError(
            val title: String? = null,
            @StringRes val message: Int
        ) : UiState()

        //Commands
        data class UpdateAppUpdate(val appUpdate: AppUpdate) : UiState()
        data class StartActivityForResult(val intent: Intent, val requestCode: Int) : UiState()
        object Idle : UiState()
    }

    /**
     * Null until onServiceConnected runs; every use goes through a safe call.
     */
    private var updatesService: UpdatesService2? = null

    private var bound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            bound = true
            // The binder must be an UpdatesBinder; any other binder throws
            // ClassCastException here.
            updatesService = (binder as UpdatesService2.UpdatesBinder).getService()
            // Registering here routes all UpdateListener callbacks from the service to this
            // ViewModel.
            updatesService?.listener = this@ListAppViewModel

            // A reconnect with a list already loaded keeps that list instead of fetching again.
            if (appUpdates.value == null) {
                loadApps()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun onCreateActions() {
        val serviceIntent = Intent(requireApplication(), UpdatesService2::class.java)
        // The service is started as well as bound, so under Android's service rules it keeps
        // running after unbindService until it is stopped.
        UpdatesService2.start(requireApplication())
        requireApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroyActions() {
        // Clearing the listener first stops the service from calling back into a ViewModel whose
        // screen is gone. unbindService throws if the connection was never registered, and that
        // throw is swallowed below.
        updatesService?.listener = null
        try {
            requireApplication().unbindService(serviceConnection)
        } catch (ignored: Throwable) {
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPauseActions() {
        updatesService?.onReserved()
        // Comparing to false means a service that is not connected (null) leaves uiState
        // unchanged. Idle is set only when the service reports no pending work.
        if (updatesService?.hasPendingWork == false) {
            uiState.setLiveValue(UiState.Idle)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResumeActions() {
        UpdateNotifier.cancelNotification(requireApplication())
        updatesService?.onUiResume()
    }

    fun onRetryRequested(code: Int) {
        when (code) {
            // These two are the codes placed in the error views' retry data by onUpdatesLoaded;
            // any other code is ignored.
            messageCodeNoUpdatesAvailableError, messageCodeNetworkError -> loadApps()
        }
    }

    fun forwardActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The listener is re-registered before forwarding, so callbacks caused by the activity
        // result reach this ViewModel even if it was cleared.
        updatesService?.listener = this
        updatesService?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * && binds tighter than ||, so autoInstall only limits NEW_APP_AVAILABLE. The other listed
     * statuses (new update, download error, ready, pending, install error) always start, and any
     * other status is skipped.
     */
    fun downloadPendingUpdates() {
        // Launch all pending updates
        appUpdates.value?.forEach { appUpdate ->
            if (appUpdate.status == AppUpdate.AppUpdateStatus.NEW_APP_AVAILABLE && appUpdate.appApi.autoInstall
                || appUpdate.status == AppUpdate.AppUpdateStatus.NEW_UPDATE_AVAILABLE
                || appUpdate.status == AppUpdate.AppUpdateStatus.DOWNLOAD_ERROR
                || appUpdate.status == AppUpdate.AppUpdateStatus.READY_TO_INSTALL
                || appUpdate.status == AppUpdate.AppUpdateStatus.INSTALL_PENDING
                || appUpdate.status == AppUpdate.AppUpdateStatus.INSTALL_ERROR
            ) {
                startUpdate(appUpdate)
            }

        }
    }

    override fun onProgress(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        // Do nothing for now: will be refreshed later by UpdatesService2.UpdateListener.onUpdateChanged
    }

    override fun onComplete(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        // Do nothing for now: will be refreshed later by UpdatesService2.UpdateListener.onUpdateChanged
    }

    override fun onError(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        // Do nothing for now: will be refreshed later by UpdatesService2.UpdateListener.onUpdateChanged
    }

    fun loadApps(reload: Boolean = false) {
        // Set loading state
        val loadingData = LoadingErrorView.Data(
            state = LoadingErrorView.State.LOADING,
            titleRes = R.string.store_app_update_list_fetch_apps_loading_title,
            messageRes = R.string.store_app_update_list_fetch_apps_loading_message
        )
        // If the service is not connected yet, only the loading state is shown; onServiceConnected
        // issues the load later while no list is cached.
        uiState.setLiveValue(UiState.ShowLoading(loadingData))

        // Load apps
        updatesService?.loadUpdates(reload)
    }

    fun startUpdate(appUpdate: AppUpdate) {
        updatesService?.actionAppUpdate(appUpdate)
    }

    fun uninstallUpdate(appUpdate: AppUpdate) {
        updatesService?.requestUninstall(appUpdate)
    }

    override fun onUpdateChanged(appUpdate: AppUpdate) {
        // Posted as a command so the UI can redraw this single item without replacing the list.
        uiState.setLiveValue(UiState.UpdateAppUpdate(appUpdate))

        // FINISHED status requires a full refresh of the list
        if (appUpdate.status == AppUpdate.AppUpdateStatus.FINISHED) {
            // toMutableList makes a new list instance with the same items, so observers receive a
            // new value and rebuild the whole list.
            appUpdates.value?.toMutableList()?.let { appUpdates.setLiveValue(it) }
        }
    }

    override fun onUninstalled() {
        messageCode.setLiveValue(messageCodeSkipFindUpdates)
    }

    override fun requestActivity(intent: Intent, requestCode: Int?) {
        // A request without a request code is dropped; only results that can be matched are
        // launched.
        requestCode?.let {
            uiState.setLiveValue(UiState.StartActivityForResult(intent, requestCode))
        }
    }

    override fun onUpdatesLoaded(result: Result<List<AppUpdate>>) {
        // Show an error when loading failed or no updates were found
        if (result.exceptionOrNull() != null) {
            // On failure the map below does not run its lambda, so this network error is the only
            // state set. The same code is also used for an empty result.
            messageCode.setLiveValue(messageCodeNoUpdates)
            val errorData = LoadingErrorView.Data(
                state = LoadingErrorView.State.ERROR,
                code = messageCodeNetworkError,
                titleRes = R.string.store_app_update_list_error_network_title,
                messageRes = R.string.store_app_update_list_error_network_message,
                ctaRes = R.string.common_retry,
                isCtaVisible = true
            )
            uiState.setLiveValue(UiState.ShowError(errorData))
        }

        // Runs only for a successful result; an empty list is shown as a retryable "no updates"
        // error rather than as an empty list.
        result.map { appUpdates ->
            if (appUpdates.isEmpty()) {
                messageCode.setLiveValue(messageCodeNoUpdates)
                val errorData = LoadingErrorView.Data(
                    state = LoadingErrorView.State.ERROR,
                    code = messageCodeNoUpdatesAvailableError,
                    titleRes = R.string.store_app_update_list_error_no_updates_available_title,
                    messageRes = R.string.store_app_update_list_error_no_updates_available_message,
                    ctaRes = R.string.common_retry,
                    isCtaVisible = true
                )
                uiState.setLiveValue(UiState.ShowError(errorData))
            } else {
                messageCode.setLiveValue(messageCodeFoundUpdates)
                // this is needed because the lambda parameter shadows the property name.
                this.appUpdates.setLiveValue(appUpdates)
            }
        }
    }

    companion object {
        /**
         * The 105x values go to messageCode; the 547x values are error-view codes that
         * onRetryRequested matches on.
         */
        internal const val messageCodeFoundUpdates = 1056
        internal const val messageCodeSkipFindUpdates = 1057
        internal const val messageCodeNoUpdates = 1059
        internal const val messageCodeNetworkError = 5479
        internal const val messageCodeNoUpdatesAvailableError = 5478
    }
}
