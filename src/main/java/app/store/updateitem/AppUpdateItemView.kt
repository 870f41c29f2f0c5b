/*
 * Draws one store entry as a card and turns its clicks into listener calls. init inflates the
 * layout into this view, sets the card background and equal padding, and wires the uninstall link.
 * bindModel then repaints every part from the given AppUpdate: the uninstall link and bottom
 * padding, icon, name, version line, description, status text, and the action toolbar item. Each
 * part is set on every call, so rebinding with another model leaves nothing of the previous one.
 * Both clicks reach AppItemListener with the current model; the action click arrives through
 * onItemClick because the view registers itself as the toolbar item's listener.
 */
package app.store.updateitem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.store.updateitem.AppUpdate.AppUpdateStatus
import app.ui.ext.getString
import app.ui.ext.versionCodeCompat
import app.ui.ext.hide
import app.ui.ext.newLayoutParams
import app.ui.ext.show
import app.util.AppUtils
import com.briledor.android.library.components.toolbar.ToolbarItemView
import com.briledor.android.store.internal.R
import briledor.ui.model.base.BaseModelView
import com.bumptech.glide.Glide

class AppUpdateItemView : BaseModelView<AppUpdate, AppUpdateItemView.AppItemListener>,
    ToolbarItemView.ItemListener {

    /**
     * All constructors chain to the three-argument form, so init runs once whichever is used.
     */
    constructor(context: Context) : this(context, null, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    init {
        // Passing this as the root attaches the inflated children, which every findViewById below
        // searches.
        inflate(context, R.layout.store_view_app_item, this)

        layoutParams = newLayoutParams()
        background = ContextCompat.getDrawable(context, R.drawable.bg_grid_card)

        // The same value goes on all four sides; bindModel later rebuilds the bottom from
        // paddingTop.
        val padding = context.resources.getDimensionPixelSize(R.dimen.default_padding_x1)
        setPadding(padding, padding, padding, padding)

        findViewById<TextView>(R.id.uninstallAppItemTextView).setOnClickListener {
            // Clicks before a model and listener are both set are ignored.
            if (model != null && listener != null) {
                listener!!.onUninstallClick(this, model!!)
            }
        }
    }

    override fun bindModel(model: AppUpdate) {
        super.bindModel(model)

        val uninstallTextView = findViewById<TextView>(R.id.uninstallAppItemTextView)
        val packageName = model.appApi.packageName
        // A recycled card gets its full bottom padding back before the link is decided.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingTop)
        // The uninstall link shows only when status is FINISHED, AppUtils reports a third-party
        // package, and it is not this app itself; only then is the bottom padding half the top,
        // e.g. 16 px top gives 8 px bottom.
        if (model.status == AppUpdate.AppUpdateStatus.FINISHED) {
            if (AppUtils.isThirdPartyPackage(context, packageName)) {
                if (packageName != context.packageName) {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        paddingTop / 2
                    )
                    uninstallTextView.show()
                } else {
                    uninstallTextView.hide()
                }
            } else {
                uninstallTextView.hide()
            }
        } else {
            uninstallTextView.hide()
        }

        // A recycled card drops the last app's icon and any remote load still under way for it.
        Glide.with(this).clear(findViewById<ImageView>(R.id.iconAppItemImageView))
        when {
            // A remote icon URL takes precedence, then the installed package's own icon; with
            // neither, the image is cleared.
            !model.appApi.icon.isNullOrEmpty() -> {
                Glide
                    .with(this)
                    .load(model.appApi.icon)
                    .into(findViewById<ImageView>(R.id.iconAppItemImageView))
            }
            context?.packageManager != null && model.packageInfo?.applicationInfo != null -> {
                val drawable =
                    model.packageInfo!!.applicationInfo.loadIcon(context.packageManager)
                findViewById<ImageView>(R.id.iconAppItemImageView)
                    .setImageDrawable(drawable)
            }
            else -> findViewById<ImageView>(R.id.iconAppItemImageView).setImageDrawable(null)
        }

        findViewById<TextView>(R.id.labelAppItemTextView).text = model.appName

        // The format with installed and store versions is used only for a pending update whose
        // installed versionName is known and which is not FINISHED; it receives installed name and
        // code, then store name and code. Otherwise only the store name and code are shown.
        findViewById<TextView>(R.id.versionAppItemTextView).text =
            if (
                    model.hasUpdate
                    && model.packageInfo?.versionName != null
                    && model.status != AppUpdate.AppUpdateStatus.FINISHED
                ) {
                context.getString(
                    R.string.store_app_update_update_app_version,
                    model.packageInfo!!.versionName,
                    model.packageInfo!!.versionCodeCompat,
                    model.appApi.versionName,
                    model.appApi.versionCode)
            } else {
                context.getString(
                    R.string.store_app_update_new_app_version,
                    model.appApi.versionName,
                    model.appApi.versionCode)
            }

        findViewById<TextView>(R.id.descriptionAppItemTextView).text = model.description

        findViewById<TextView>(R.id.statusAppItemTextView).apply {
            // A null or empty status string hides the view with INVISIBLE, which keeps its layout
            // space, unlike GONE.
            text = model.getStatusString(requireNotNull(this@AppUpdateItemView.context))
            visibility =
                if (text.isNullOrEmpty())
                    View.INVISIBLE
                else
                    View.VISIBLE
        }
        findViewById<ToolbarItemView>(R.id.updateAppItemToolbarItemView).apply {
            // Label, label color, icon and tint are each chosen from the status; a null status
            // gets the cancel label, primary colors and cancel icon, like the in-progress states.
            item = (
                ToolbarItemView.Item(
                    id = R.id.updateAppItemToolbarItemView,
                    label =
                        if (model.status != null)
                            getString(requireNotNull(this@AppUpdateItemView.context), when (model.status!!) {
                                // These when expressions list every status with no else branch, so
                                // a new status value will not compile until each of the four
                                // mappings handles it.
                                AppUpdateStatus.NEW_UPDATE_AVAILABLE ->
                                    R.string.store_app_update_item_action_update
                                AppUpdateStatus.INSTALL_PENDING,
                                AppUpdateStatus.READY_TO_INSTALL,
                                AppUpdateStatus.DOWNLOAD_ERROR,
                                AppUpdateStatus.INSTALL_ERROR ->
                                    R.string.store_app_update_item_action_install
                                AppUpdateStatus.FINISHED ->
                                    R.string.store_app_update_item_action_open
                                // Transient states, including GENERIC_ERROR, offer cancel.
                                AppUpdateStatus.GENERIC_ERROR,
                                AppUpdateStatus.DOWNLOAD_IN_PROGRESS,
                                AppUpdateStatus.INSTALL_IN_PROGRESS,
                                AppUpdateStatus.DOWNLOAD_PENDING ->
                                    R.string.store_app_update_item_action_cancel
                                AppUpdateStatus.NEW_APP_AVAILABLE ->
                                    R.string.store_app_update_item_download
                            })
                        else
                            getString(requireNotNull(this@AppUpdateItemView.context), R.string.store_app_update_item_action_cancel),
                    labelColorRes =
                        if (model.status != null)
                            when (model.status!!) {
                                // Accent goes with the update, install and download labels;
                                // primary goes with open and cancel.
                                AppUpdateStatus.NEW_UPDATE_AVAILABLE,
                                AppUpdateStatus.INSTALL_PENDING,
                                AppUpdateStatus.READY_TO_INSTALL,
                                AppUpdateStatus.DOWNLOAD_ERROR,
                                AppUpdateStatus.INSTALL_ERROR,
                                AppUpdateStatus.NEW_APP_AVAILABLE ->
                                    R.color.colorAccent
                                AppUpdateStatus.FINISHED,
                                AppUpdateStatus.GENERIC_ERROR,
                                AppUpdateStatus.DOWNLOAD_IN_PROGRESS,
                                AppUpdateStatus.INSTALL_IN_PROGRESS,
                                AppUpdateStatus.DOWNLOAD_PENDING ->
                                    R.color.colorPrimary
                            }
                        else
                            R.color.colorPrimary,
                    iconRes =
                        if (model.status != null)
                            when (model.status!!) {
                                // NEW_APP_AVAILABLE uses the install icon even though its label
                                // reads download.
                                AppUpdateStatus.INSTALL_PENDING,
                                AppUpdateStatus.NEW_UPDATE_AVAILABLE,
                                AppUpdateStatus.NEW_APP_AVAILABLE,
                                AppUpdateStatus.READY_TO_INSTALL,
                                AppUpdateStatus.DOWNLOAD_ERROR,
                                AppUpdateStatus.INSTALL_ERROR ->
                                    R.drawable.store_ic_baseline_install_dark_24
                                AppUpdateStatus.FINISHED ->
                                    R.drawable.store_ic_baseline_open_dark_24
                                AppUpdateStatus.DOWNLOAD_IN_PROGRESS,
                                AppUpdateStatus.INSTALL_IN_PROGRESS,
                                AppUpdateStatus.DOWNLOAD_PENDING,
                                AppUpdateStatus.GENERIC_ERROR ->
                                    R.drawable.store_ic_baseline_cancel_dark_24
                            }
                        else
                            R.drawable.store_ic_baseline_cancel_dark_24,
                    iconTintRes =
                        if (model.status != null)
                            when (model.status!!) {
                                // Tint follows the same grouping as labelColorRes, so icon and
                                // label share a color.
                                AppUpdateStatus.INSTALL_PENDING,
                                AppUpdateStatus.NEW_UPDATE_AVAILABLE,
                                AppUpdateStatus.NEW_APP_AVAILABLE,
                                AppUpdateStatus.READY_TO_INSTALL,
                                AppUpdateStatus.DOWNLOAD_ERROR,
                                AppUpdateStatus.INSTALL_ERROR ->
                                    R.color.colorAccent
                                AppUpdateStatus.FINISHED,
                                AppUpdateStatus.GENERIC_ERROR,
                                AppUpdateStatus.DOWNLOAD_IN_PROGRESS,
                                AppUpdateStatus.INSTALL_IN_PROGRESS,
                                AppUpdateStatus.DOWNLOAD_PENDING ->
                                    R.color.colorPrimary
                            }
                        else
                            R.color.colorPrimary,
                    listener = this@AppUpdateItemView,
                    paddingEnd = 2,
                    isLabelVisibleInPortrait = true
                )
            )
        }
    }

    /**
     * The clicked item is not examined; any click on the toolbar item reports the action for the
     * bound model, which must be set whenever a listener is present.
     */
    override fun onItemClick(
        view: ToolbarItemView,
        item: ToolbarItemView.Item
    ) {
        if (listener != null) {
            listener!!.onActionClick(this, model!!)
        }
    }

    /**
     * Both callbacks receive this view and its current model; what each does is left to the
     * implementer.
     */
    interface AppItemListener : Listener {
        fun onUninstallClick(view: AppUpdateItemView, model: AppUpdate)
        fun onActionClick(view: AppUpdateItemView, model: AppUpdate)
    }
}
