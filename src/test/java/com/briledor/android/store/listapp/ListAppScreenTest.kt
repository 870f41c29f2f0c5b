/*
 * Robolectric tests for the app list screen in StoreActivity. Each test copies the data folder
 * into a temporary folder and starts a StoreServer on that copy. It then records an installed mail
 * package at version 2 and connects the service before opening the activity. The tests rewrite
 * store.json between loads, and the server reads that file again on every request, so each reload
 * sees the edited catalogue. The helpers wait for the list or the placeholder to appear before
 * they read anything, so each must run after the load it checks has started.
 */
package com.briledor.android.store.listapp

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.store.updateitem.AppUpdateItemView
import com.briledor.android.library.components.toolbar.ToolbarItemView
import com.briledor.android.library.ui.views.LoadingErrorView
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.StoreTestSupport
import com.briledor.android.store.StoreTestSupport.waitUntil
import com.briledor.android.store.internal.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import store.stub.StoreServer
import java.io.File

/** The store list screen driven from StoreActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListAppScreenTest {

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var store: StoreServer

    @Before
    fun setUp() {
        // The tests edit store.json, so working on a fresh copy keeps the shared folder unchanged
        // and gives every test the same starting catalogue.
        data = tmp.newFolder()
        File("stubs/data").copyRecursively(data, overwrite = true)
        store = StoreTestSupport.startStore(data.toPath())
        // The mail card's "2.0 (2) → 3.0 (3)" pairs this installed version with the newer one in
        // the catalogue.
        StoreTestSupport.installPackage("com.briledor.android.email", 2, "2.0")
        StoreTestSupport.connectService()
    }

    @After
    fun tearDown() = store.stop()

    private fun open() = Robolectric.buildActivity(StoreActivity::class.java).setup().get()

    /**
     * Builds and binds a view holder for every adapter position, so this covers items the
     * RecyclerView has not laid out. Views that are not AppUpdateItemView are dropped.
     */
    private fun cards(a: StoreActivity): List<AppUpdateItemView> {
        val list = a.findViewById<RecyclerView>(R.id.updatesListAppRecyclerView)
        // The list becomes visible only after a load succeeds, so reading the adapter earlier
        // could find no items.
        waitUntil { list.visibility == View.VISIBLE }
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).mapNotNull { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView as? AppUpdateItemView
        }
    }

    /**
     * Returns five strings in this order: label, version, description, status and the update
     * button's label. The mail and photos lists use the same order.
     */
    private fun AppUpdateItemView.texts() =
        listOf(R.id.labelAppItemTextView, R.id.versionAppItemTextView, R.id.descriptionAppItemTextView, R.id.statusAppItemTextView)
            .map { findViewById<TextView>(it).text.toString() } + findViewById<ToolbarItemView>(R.id.updateAppItemToolbarItemView).item!!.label!!

    private fun placeholder(a: StoreActivity): List<String> {
        val view = a.findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView)
        // A non-null errorId shows that the load ended in the failed or empty state. Only then are
        // the visibilities asserted.
        waitUntil { view.errorId != null }
        assertEquals(View.GONE, a.findViewById<View>(R.id.updatesListAppRecyclerView).visibility)
        assertEquals(View.VISIBLE, view.visibility)
        // Keeps visible direct TextView children in child order, so the result reads as title,
        // message, then retry label.
        return (0 until view.childCount).map { view.getChildAt(it) }.filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
    }

    private fun toolbarItems(a: StoreActivity): List<ToolbarItemView> {
        // Depth-first walk that includes the root, so nested toolbar items are found too.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Sorting by id keeps the asserted id lists independent of layout order.
        return walk(a.findViewById(R.id.topBarListAppBriledorToolbarView)).filterIsInstance<ToolbarItemView>().sortedBy { it.id }
    }

    private fun click(a: StoreActivity, id: Int) = toolbarItems(a).first { it.id == id }.performClick()

    private val storeJson get() = File(data, "store.json")

    private val mail = listOf("Mail", "2.0 (2) → 3.0 (3)", "Read and send mail from your work accounts.", "Update available", "Update")
    private val photos = listOf("Photos", "1.0 (1)", "Browse the pictures and videos on this device.", "New app", "Download")

    /** One card per app for this phone, updates first, remote icons, and a second load from the cache. */
    @Test
    fun listsUpdatesThenNewAppsAndReusesTheCache() {
        val activity = open()
        assertEquals(listOf(mail, photos), cards(activity).map { it.texts() })
        // Forces a 320×2000 layout so the RecyclerView attaches real children. Without it,
        // childCount is 0 and no icon view can be found.
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); layout(0, 0, measuredWidth, measuredHeight) }
        val list = activity.findViewById<RecyclerView>(R.id.updatesListAppRecyclerView)
        // The last attached card is Photos, because the assertion above fixes mail as first and
        // photos as second.
        val photosIcon = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<AppUpdateItemView>().last().findViewById<ImageView>(R.id.iconAppItemImageView)
        waitUntil { photosIcon.drawable != null }

        // With the server stopped, a new activity can still show both cards only if the list comes
        // from a cache.
        store.stop()
        assertEquals(listOf(mail, photos), cards(open()).map { it.texts() })
    }

    /** A failed fetch and an empty store each show their placeholder, whose retry reloads. */
    @Test
    fun failedAndEmptyFetchesShowPlaceholdersWhoseRetryReloads() {
        val original = storeJson.readText()
        // Without store.json, the catalogue request fails and the screen should show the
        // no-connection placeholder.
        storeJson.delete()
        val activity = open()
        // This one listener is captured once and reused for both retries below, so the same button
        // must stay in place across both placeholder states.
        val retry = activity.findViewById<LoadingErrorView>(R.id.placeholderListAppLoadingErrorView).getLoadingErrorButtonOnClickListener()
        assertEquals(listOf("No connection", "Check your internet connection and try again.", "Retry"), placeholder(activity))

        // A valid catalogue with no apps gives the "no updates" placeholder instead of the error
        // placeholder.
        storeJson.writeText("""{"version": 1, "apps": []}""")
        retry.performClick()
        assertEquals(listOf("No updates available", "All your apps are up to date.", "Retry"), placeholder(activity))

        storeJson.writeText(original)
        retry.performClick()
        assertEquals(listOf(mail, photos), cards(activity).map { it.texts() })
    }

    /** The phone toolbar's refresh item reloads from the server, bypassing the cached list. */
    @Test
    fun refreshReloadsFromTheServer() {
        val activity = open()
        assertEquals(listOf(mail, photos), cards(activity).map { it.texts() })
        // On a phone, refresh (877) is the only toolbar item.
        assertEquals(listOf(877), toolbarItems(activity).map { it.id })
        // Blanks the mail icon name and raises the catalogue's mail version from 3.0 (3) to 4.0
        // (4).
        storeJson.writeText(storeJson.readText().replace("\"email.png\"", "\"\"").replace("\"versionCode\": 3", "\"versionCode\": 4").replace("\"3.0\"", "\"4.0\""))

        click(activity, 877)
        val mailCard = cards(activity).first()
        // Seeing 4.0 (4) proves that refresh fetched the edited catalogue and did not reuse the
        // cached list.
        assertEquals("2.0 (2) → 4.0 (4)", mailCard.texts()[1])
        // The mail card still shows an icon even though the catalogue no longer names one.
        assertNotNull(mailCard.findViewById<ImageView>(R.id.iconAppItemImageView).drawable)
    }

    /** On a tablet the toolbar holds back, refresh and one download item; back finishes the screen. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletBackItemLeavesTheScreen() {
        val activity = open()
        // The tablet configuration lists a third app, Sketch, that the phone tests never see.
        assertEquals(listOf("Mail", "Photos", "Sketch"), cards(activity).map { it.texts()[0] })
        click(activity, 877)
        // Waits until the list is visible again after the refresh, then presses back (876).
        cards(activity)
        click(activity, 876)
        assertTrue(activity.isFinishing)
        assertEquals(listOf(876, 877, 878), toolbarItems(activity).map { it.id })
    }
}
