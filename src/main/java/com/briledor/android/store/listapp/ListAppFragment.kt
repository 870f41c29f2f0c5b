/*
 * Shows the list of app updates held by a ListAppViewModel and turns its LiveData emissions into
 * screen changes. onCreate builds the view model and subscribes to three streams. Message codes
 * and the update list pick which registered view state is visible. uiState drives the placeholder,
 * error dialogs, single-row refreshes and activity launches. Those handlers call requireView, so
 * they depend on the states, adapter and toolbar set up in onViewCreated; most row, header and
 * toolbar clicks and all activity results are passed back to the view model.
 */
package com.briledor.android.store.listapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ConfirmDialog
import app.shared.modules.library.ui.decoration.DefaultItemDecoration
import app.shared.modules.library.ui.model.base.ModelAdapter
import app.shared.modules.library.ui.model.base.ModelHolder
import app.shared.modules.library.ui.model.base.ModelItem
import app.util.AppLog
import app.util.CoroutineRunner
import app.ui.ext.isPhone
import app.ui.ext.isTablet
import app.util.PlatformCheck
import app.util.analytics.Analytics
import app.store.updateitem.AppUpdate
import app.store.updateitem.AppUpdateItemView
import app.store.updateitem.UpdateAllItemView
import app.viewstate.core.StateConfig
import app.viewstate.core.ViewStates
import com.briledor.android.library.components.fragments.BriledorFragment
import com.briledor.android.library.components.grid.BasicStaggeredGridLayoutManager
import com.briledor.android.library.components.toolbar.BriledorToolbarView
import com.briledor.android.library.components.toolbar.ToolbarItemView
import com.briledor.android.library.ui.views.LoadingErrorView
import com.briledor.android.store.internal.R
import kotlinx.coroutines.delay

class ListAppFragment : BriledorFragment(), AppUpdateItemView.AppItemListener,
    ToolbarItemView.ItemListener, UpdateAllItemView.UpdateAllItemListener {

    companion object {
        // Toolbar item ids
        private object Id {
            const val HOME = 876
            const val REFRESH = 877
            /**
             * Id.DOWNLOAD is also passed to findViewById to test whether the toolbar item already
             * exists, so it serves as a view id as well.
             */
            const val DOWNLOAD = 878
        }
    }

    private lateinit var viewModel: ListAppViewModel
    /**
     * The fragment is passed twice: once as the row listener for action and uninstall clicks, and
     * once as the header listener for update-all clicks.
     */
    private val adapter: ModelAdapter<AppUpdate, AppUpdateItemView.AppItemListener, AppUpdateItemView, UpdateAllItemView.UpdateAllItemModel, UpdateAllItemView.UpdateAllItemListener, UpdateAllItemView, ModelItem, ModelHolder.Config, ModelHolder> = ModelAdapter(
        AppUpdateItemView::class.java,
        UpdateAllItemView::class.java,
        ModelHolder::class.java,
        this,
        this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is constructed directly rather than obtained from a provider, so every
        // onCreate gets a new instance; it is tied to the fragment lifecycle here and released in
        // onDestroy.
        viewModel = ListAppViewModel(requireActivity().application).also {
            it.observeLifecycle(this.lifecycle)
        }

        viewModel.messageCode.observe(this) {
            ViewStates.show(this, it)
        }

        viewModel.appUpdates.observe(this) { appUpdates ->
            ViewStates.show(this, ListAppViewModel.messageCodeFoundUpdates)
            // The header shows only on phones and only if some update is NEW_UPDATE_AVAILABLE or
            // NEW_APP_AVAILABLE; for example, three rows with other statuses leave it hidden.
            adapter.setItems(
                items = appUpdates,
                header = UpdateAllItemView.UpdateAllItemModel(visible = isPhone && appUpdates.find { it.status == AppUpdate.AppUpdateStatus.NEW_UPDATE_AVAILABLE || it.status == AppUpdate.AppUpdateStatus.NEW_APP_AVAILABLE } != null))
            // Tablets get one toolbar download action instead of the header flag, added on the first
            // emission; phones have it removed on every emission.
            if (isTablet && requireView().findViewById<View>(Id.DOWNLOAD) == null) {
                requireView().findViewById<BriledorToolbarView>(R.id.topBarListAppBriledorToolbarView).addStartMenuItem(
                    ToolbarItemView.Item(Id.DOWNLOAD, labelRes = R.string.store_app_update_toolbar_download, iconRes = R.drawable.store_ic_baseline_install_dark_24, listener = this))
            } else {
                requireView().findViewById<BriledorToolbarView>(R.id.topBarListAppBriledorToolbarView).removeEndMenuItem(Id.DOWNLOAD)
            }

            // Auto-download happens only when the host activity's intent carries autoUpdates=true.
            // The coroutine clears that intent, so later list emissions find no intent and skip
            // this block, and the download is requested once.
            activity?.intent?.let {
                if (!it.getBooleanExtra("autoUpdates", false)) {
                    // Exits only this emission's observer lambda, leaving the list and toolbar
                    // updates above in place.
                    return@observe
                }

                CoroutineRunner.launch {
                    activity?.intent = null
                    delay(500)
                    viewModel.downloadPendingUpdates()
                }
            }
        }

        viewModel.uiState.observe(this) { newUiState ->
            when (newUiState) {
                // A null state is handled the same as Idle.
                null, is ListAppViewModel.UiState.Idle -> {
                    onIdle()
                }
                is ListAppViewModel.UiState.ShowLoading -> {
                    // The loading and error branches each show the placeholder with the data
                    // carried by the state.
                    requireView().findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView).showLoading(newUiState.data)
                    // Loading and error share one placeholder view, so both select the same state.
                    ViewStates.show(this, ListAppViewModel.messageCodeNoUpdates)
                }
                is ListAppViewModel.UiState.ShowError -> {
                    requireView().findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView).showError(newUiState.data)
                    ViewStates.show(this, ListAppViewModel.messageCodeNoUpdates)
                }
                is ListAppViewModel.UiState.ShowDialogError -> {
                    ConfirmDialog.Builder.create(
                        context = requireContext(),
                        title = newUiState.title,
                        contentRes = newUiState.message,
                        yesTextRes = R.string.common_yes)
                }
                is ListAppViewModel.UiState.UpdateAppUpdate -> {
                    // Passes one changed AppUpdate to the adapter; full list replacements come
                    // only through the appUpdates observer.
                    adapter.updateItem(newUiState.appUpdate)
                }
                is ListAppViewModel.UiState.StartActivityForResult -> {
                    // The result comes back through onActivityResult, which hands it to the view
                    // model with the same request code.
                    startActivityForResult(newUiState.intent, newUiState.requestCode)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with observeLifecycle in onCreate.
        viewModel.unobserveLifecycle(this.lifecycle)
    }

    override fun onDestroyView() {
        // Unregisters before the view is torn down, pairing with the register call in
        // onViewCreated so each new view gets its own registration.
        ViewStates.unregister(this)
        super.onDestroyView()
    }

    override fun getFragmentConfig(): BriledorFragment.Config {
        return BriledorFragment.Config(layoutResId = R.layout.store_fragment_list_app)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The placeholder is the no-updates state and the RecyclerView is the found-updates state.
        // Starting with no updates keeps the placeholder visible until the first list arrives.
        StateConfig.forFragment(this)
            .apply {
                addState(ListAppViewModel.messageCodeNoUpdates, R.id.placeholderListAppLoadingErrorView)
                addState(ListAppViewModel.messageCodeFoundUpdates, R.id.updatesListAppRecyclerView)
                setInitialState(ListAppViewModel.messageCodeNoUpdates)
            }
            .also {
                ViewStates.register(it)
            }

        // Shows loading straight away, before the view model emits any uiState.
        view.findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView).showLoading(LoadingErrorView.Data(state = LoadingErrorView.State.LOADING, messageRes = R.string.store_app_update_list_fetch_apps_loading_message, titleRes = R.string.store_app_update_list_fetch_apps_loading_title))

        view.findViewById<RecyclerView>(R.id.updatesListAppRecyclerView).also { recyclerView ->
            recyclerView.layoutManager = BasicStaggeredGridLayoutManager(recyclerView.context)
            recyclerView.addItemDecoration(DefaultItemDecoration())
            recyclerView.adapter = this.adapter
            // With no item animator, rows changed through updateItem are redrawn without change
            // animations.
            recyclerView.itemAnimator = null
        }

        // Retry is requested only when the placeholder holds an error id; that id is converted to
        // Int for the view model.
        view.findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView).getLoadingErrorButtonOnClickListener().setOnClickListener {
            view
                .findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView)
                .errorId?.let {
                    viewModel.onRetryRequested(it.toInt())
                }
        }

        view.findViewById<BriledorToolbarView>(R.id.topBarListAppBriledorToolbarView)
            .setTitle(R.string.store_app_name)
        // Refresh is added on every device, while the back-style home item is added only when
        // PlatformCheck reports a tablet.
        view.findViewById<BriledorToolbarView>(R.id.topBarListAppBriledorToolbarView).addEndMenuItem(ToolbarItemView.Item(Id.REFRESH, labelRes = R.string.store_app_update_toolbar_refresh, iconRes = R.drawable.ic_refresh_24, listener = this))
        if (PlatformCheck.DeviceTypeHelper.isTabletDevice(requireContext())) {
            view.findViewById<BriledorToolbarView>(R.id.topBarListAppBriledorToolbarView).addStartMenuItem(ToolbarItemView.Item(Id.HOME, labelRes = R.string.store_app_update_toolbar_home, iconRes = R.drawable.ic_arrow_back_24dp, listener = this))
        }
    }

    override fun onUpdateAllClicked(updateAllItemView: UpdateAllItemView) {
        viewModel.downloadPendingUpdates()
    }

    /**
     * HOME delegates to the activity's back handling, REFRESH logs an analytics event before
     * forcing a reload, and DOWNLOAD matches the update-all header.
     */
    override fun onItemClick(toolbarItemView: ToolbarItemView, item: ToolbarItemView.Item) {
        when (item.id) {
            Id.HOME -> {
                this.activity?.onBackPressed()
            }
            Id.REFRESH -> {
                Analytics.trackEvent(context = context, event = "refresh_updates")
                viewModel.loadApps(reload = true)
            }
            Id.DOWNLOAD -> {
                viewModel.downloadPendingUpdates()
            }
        }
    }

    override fun onUninstallClick(appItemView: AppUpdateItemView, appUpdate: AppUpdate) {
        viewModel.uninstallUpdate(appUpdate)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded before it is logged.
        viewModel.forwardActivityResult(requestCode, resultCode, data)
        AppLog.log("ListAppFragment", "onActivityResult: $requestCode $resultCode $data")
    }

    /**
     * A row's action button starts that single update, while the header and toolbar download
     * request all pending updates.
     */
    override fun onActionClick(appItemView: AppUpdateItemView, appUpdate: AppUpdate) {
        viewModel.startUpdate(appUpdate)
    }
}
