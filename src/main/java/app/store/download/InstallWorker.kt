/*
 * Queues downloaded app updates and installs them one at a time through a system install intent
 * that the UI launches. addAppUpdate marks an update pending and puts it on a stack inside an
 * observable field, and the field's change callback runs handleAppUpdateStack. That method pops
 * one update and starts it, but only while the app is in the foreground and no install is current.
 * startAppUpdateInstall checks the cached APK's MD5, builds the intent and hands it to the
 * listener. The UI must pass the activity result back to onInstallIntentResult, which records the
 * outcome, clears the current update and pulls the next one.
 */
package app.store.download

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import app.store.updateitem.AppUpdate
import app.util.AppLog
import app.util.Md5Verifier
import app.util.analytics.Analytics
import app.util.CoroutineRunner.launch
import com.briledor.android.store.StoreApplication
import java.io.File
import java.util.Stack

class InstallWorker(
    private val context: Context,
    private var listener: InstallListener?
) {
    /**
     * Holds the update whose install is under way. While it is non-null nothing else is popped. It
     * is cleared only after an MD5 failure or in onInstallIntentResult.
     */
    private var currentAppUpdate: AppUpdate? = null
    /**
     * ObservableField notifies only when its value is replaced, not when the wrapped Stack is
     * changed. Every mutation is therefore followed by an explicit notifyChange, which runs
     * handleAppUpdateStack through this callback.
     */
    private val appUpdateStack = ObservableField(
        Stack<AppUpdate>()
    ).apply {
        this.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(source: Observable?, propertyId: Int) {
                handleAppUpdateStack()
            }
        })
    }


    /**
     * True while an install is running or any update is still waiting in the stack.
     */
    val hasPendingInstalls: Boolean get() {
        AppLog.log("InstallWorker", "isInstalls: currentAppUpdateInstall=$currentAppUpdate")
        AppLog.log("InstallWorker", "isInstalls: appUpdateStack.get()!!.empty()=${appUpdateStack.get()!!.empty()}")

        return currentAppUpdate != null || appUpdateStack.get()!!.empty().not()
    }

    fun addAppUpdate(appUpdate: AppUpdate) {
        AppLog.log("InstallWorker", "addInstallAppUpdate: current=$currentAppUpdate")
        AppLog.log("InstallWorker", "addInstallAppUpdate: new=$appUpdate")

        // Duplicates are detected by equality against both the queue and the current install. An
        // update that is already waiting or installing is left alone, and its status is not reset
        // to pending.
        when {
            appUpdateStack.get()!!.contains(appUpdate).not()
                    && currentAppUpdate != appUpdate -> {
                AppLog.log("InstallWorker", "addInstallAppUpdate: ADD new=$appUpdate")
                dispatchStatus(appUpdate) {
                    status = AppUpdate.AppUpdateStatus.INSTALL_PENDING
                }

                // Inserting at index 0 while pop takes from the end makes the stack first-in,
                // first-out. For example, adding A, B, C in turn gives [C, B, A], and pop returns
                // A first.
                appUpdateStack.get()!!.add(0, appUpdate)
                appUpdateStack.notifyChange()
            }

            currentAppUpdate == appUpdate -> {
                AppLog.log("InstallWorker", "addInstallAppUpdate: current = new ; nothing to do")
            }

            appUpdateStack.get()!!.contains(appUpdate) -> {
                AppLog.log("InstallWorker", "addInstallAppUpdate: new is in stack ; nothing to do")
            }

            else -> {
                AppLog.log("InstallWorker", "addInstallAppUpdate: MUST NEVER IN THIS STATE")
            }
        }

    }

    fun handleAppUpdateStack() {
        AppLog.log("InstallWorker", "handleAppUpdateStack: current=$currentAppUpdate")
        AppLog.log("InstallWorker", "handleAppUpdateStack: stack=${appUpdateStack.get()!!.size}")
        AppLog.log(
            "InstallWorker",
            "handleAppUpdateStack: StoreApplication.isAppInForeground=${StoreApplication.isAppInForeground}"
        )
        when {
            // In the background nothing is popped. Queued updates wait until resumeInstalls or
            // another addAppUpdate fires the change callback again.
            StoreApplication.isAppInForeground.not() -> {
                AppLog.log(
                    "InstallWorker",
                    "handleAppUpdateStack: app is not in foreground, app stay in stack... exiting"
                )
            }
            currentAppUpdate == null -> {
                AppLog.log("InstallWorker", "handleAppUpdateStack: current = null")
                when (appUpdateStack.get()!!.empty()) {
                    false -> {
                        AppLog.log(
                            "InstallWorker",
                            "handleAppUpdateStack: stack not empty, we take first to install"
                        )
                        // pop removes the last element, which is the earliest update still
                        // waiting.
                        val appUpdateToInstall = appUpdateStack.get()!!.pop()
                        startAppUpdateInstall(
                            appUpdateToInstall
                        )
                    }
                    true -> {
                        AppLog.log(
                            "InstallWorker",
                            "handleAppUpdateStack: stack is empty ; nothing to do"
                        )
                    }
                }
            }
            else -> {
                AppLog.log(
                    "InstallWorker",
                    "handleAppUpdateStack: current != null ; nothing to do"
                )
            }
        }
    }

    /**
     * The update becomes current only as the first step of the launched block, and it receives the
     * INSTALL_IN_PROGRESS status before the MD5 check runs.
     */
    fun startAppUpdateInstall(appUpdate: AppUpdate) =
        launch {
            currentAppUpdate = appUpdate
            AppLog.log(
                "InstallWorker",
                "startAppUpdateInstall: current is set to appUpdate=$appUpdate"
            )
            dispatchStatus(appUpdate) {
                AppLog.log(
                    "InstallWorker",
                    "startAppUpdateInstall: we update status to IN_PROGRESS"
                )
                status =
                    AppUpdate.AppUpdateStatus.INSTALL_IN_PROGRESS
            }

            // The result is false when there is no ABI variant, the variant has no md5, or the
            // cache file is known not to exist. Otherwise it is whatever Md5Verifier.verify
            // returns for that file.
            val isMD5Ok = appUpdate.findAbiVariant()?.let {
                it.md5?.let { md5 ->
                    when {
                        appUpdate.cacheFile?.exists() == false -> {
                            false
                        }
                        else -> {
                            Md5Verifier.verify(
                                md5,
                                appUpdate.cacheFile
                            )
                        }
                    }
                } ?: false
            } ?: false

            if (isMD5Ok) {
                AppLog.log("InstallWorker", "startAppUpdateInstall: MD5 check ok")
                Analytics.trackEvent(
                    context,
                    "process_install_app",
                    "package_name",
                    appUpdate.packageInfo?.packageName
                )

                val intent = try {
                    // Throws when cacheFile is null, when no URI can be made, or when the URI
                    // scheme does not suit the Android version.
                    buildInstallIntent(appUpdate)
                } catch (e: Exception) {
                    AppLog.log("InstallWorker", "startAppUpdateInstall: install intent failed", e)
                    // Reported as a failed install, which also frees the current slot.
                    onInstallIntentResult(0, Activity.RESULT_CANCELED, null)
                    return@launch
                }
                AppLog.log("InstallWorker", "startAppUpdateInstall: intent created, sent to UI")

                // The UI is expected to launch this intent and forward its result to
                // onInstallIntentResult. Until that result arrives, currentAppUpdate stays set and
                // the queue does not advance.
                listener?.onInstallIntent(intent)
            } else {
                AppLog.log("InstallWorker", "startAppUpdateInstall: MD5 check ko... exiting")
                // On an MD5 failure the cached APK is deleted and the status becomes
                // DOWNLOAD_ERROR. The current slot is freed and the next update is started, all
                // before the listener is told about this update.
                dispatchStatus(appUpdate) {
                    cacheFile?.delete()

                    appUpdate.status =
                        AppUpdate.AppUpdateStatus.DOWNLOAD_ERROR

                    Analytics.trackEvent(
                        context,
                        "process_error_download",
                        "package_name",
                        appUpdate.packageInfo?.packageName,
                        "exception",
                        "MD5 mismatch"
                    )

                    currentAppUpdate = null

                    handleAppUpdateStack()
                }
            }
        }

    /**
     * The scheme checks mirror getApkUri, which gives a file URI before N and a content URI from N
     * on. Both branches set the same action and extras. Only the N+ branch adds a read grant,
     * which lets the installer open the content URI.
     */
    fun buildInstallIntent(appUpdate: AppUpdate): Intent {
        val file = appUpdate.cacheFile

        val uri = getApkUri(
            context,
            file!!
        ) ?: throw Exception("APK uri NULL")

        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N && "file" != uri.scheme ->
                throw Exception("PackageInstaller < Android N only supports file scheme!")

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "content" != uri.scheme ->
                throw Exception("PackageInstaller >= Android N only supports content scheme!")
        }

        val install = Intent()

        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> {
                install.apply {
                    action = Intent.ACTION_INSTALL_PACKAGE
                    data = uri
                    // EXTRA_RETURN_RESULT makes the installer report back to the activity that
                    // started it. That report is the result onInstallIntentResult consumes.
                    putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                }
            }

            else -> {
                install.apply {
                    action = Intent.ACTION_INSTALL_PACKAGE
                    data = uri
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                }
            }
        }
        return install
    }

    /**
     * requestCode and data are only logged; the outcome depends on resultCode alone. If no install
     * is current, for example on a second result for the same install, the call does nothing.
     */
    fun onInstallIntentResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        AppLog.log(
            "InstallWorker",
            "onInstallIntentResult: requestCode=$requestCode resultCode=$resultCode data=$data"
        )

        currentAppUpdate?.let { appUpdate ->
            when (resultCode) {
                // With EXTRA_RETURN_RESULT the installer gives RESULT_OK on success and
                // RESULT_FIRST_USER (1) on failure, so only RESULT_OK is a success.
                Activity.RESULT_OK -> {
                    dispatchStatus(appUpdate) {
                        // The cached APK is deleted only on success. After a failed install it is
                        // kept.
                        appUpdate.cacheFile?.delete()

                        appUpdate.status = AppUpdate.AppUpdateStatus.FINISHED

                        Analytics.trackEvent(
                            context,
                            "process_finished",
                            "package_name",
                            appUpdate.packageInfo?.packageName
                        )
                    }
                }

                else -> {
                    dispatchStatus(appUpdate) {
                        status = AppUpdate.AppUpdateStatus.INSTALL_ERROR

                        Analytics.trackEvent(
                            context,
                            "process_error_install",
                            "package_name",
                            appUpdate.packageInfo?.packageName
                        )
                    }
                }
            }

            // Clearing must happen before handleAppUpdateStack, which pops the next update only
            // when no install is current.
            currentAppUpdate = null

            handleAppUpdateStack()
        }
    }

    private fun getApkUri(
        context: Context,
        file: File
    ): Uri? {
        // Before N the installer takes a file URI. From N on, the authority must match the
        // provider declared in the manifest. getUriForFile throws IllegalArgumentException for a
        // file outside that provider's configured paths.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Uri.fromFile(file)
        return FileProvider.getUriForFile(
            context,
            "com.briledor.android.store.internal.fileprovider",
            file
        )
    }

    /**
     * The action runs with appUpdate as receiver, and only afterwards is the listener notified,
     * once, with that same object. The listener therefore sees every change the action made.
     */
    private fun dispatchStatus(
        appUpdate: AppUpdate,
        action: AppUpdate.() -> Unit
    ) {
        appUpdate.apply(action)
        listener?.onAppUpdateChanged(appUpdate)
    }

    // Only notifies the stack's observers, which re-runs handleAppUpdateStack; nothing is removed.
    fun resumeInstalls() {
        appUpdateStack.notifyChange()
    }

    /**
     * The UI implements this interface. onAppUpdateChanged fires after each status change, and
     * onInstallIntent fires when an install intent is ready to launch.
     */
    interface InstallListener {
        fun onAppUpdateChanged(appUpdate: AppUpdate)
        fun onInstallIntent(intent: Intent)
    }
}
