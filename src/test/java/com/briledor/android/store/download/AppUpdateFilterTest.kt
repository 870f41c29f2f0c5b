/*
 * Tests that call AppUpdateFilter, AppUpdate, AppUpdateItemView and ListAppViewModel directly,
 * with no activity. They start on Robolectric's default phone configuration. Store entries come
 * from the app() helper, whose defaults are version 3, phone only and SDK 21 to 99, so each test
 * overrides just the field it checks. The localisation test changes the JVM default locale;
 * restoreLocale puts back the one captured when the test object was built, so later tests are not
 * affected.
 */
package com.briledor.android.store.download

import android.os.Build
import android.view.View
import android.widget.TextView
import app.store.UpdatesResponse.App
import app.store.download.AppUpdateFilter
import app.store.updateitem.AppUpdate
import app.store.updateitem.AppUpdate.AppUpdateStatus.FINISHED
import app.store.updateitem.AppUpdate.AppUpdateStatus.NEW_APP_AVAILABLE
import app.store.updateitem.AppUpdate.AppUpdateStatus.NEW_UPDATE_AVAILABLE
import app.store.updateitem.AppUpdateItemView
import com.briledor.android.library.components.toolbar.ToolbarItemView
import com.briledor.android.store.StoreTestSupport.installPackage
import com.briledor.android.store.internal.R
import com.briledor.android.store.listapp.ListAppViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.Locale

/** Rules the list screen rests on: device filter, status marking and order, localisation, load results. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateFilterTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The SDK bound cases are built around this value, so they hold on any SDK Robolectric runs.
     */
    private val sdk = Build.VERSION.SDK_INT
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * The version code also gives the name, so version 3 yields "3.0".
     */
    private fun app(pkg: String = "p.a", version: Long = 3, devices: List<String> = listOf("phone"), min: Int = 21, max: Int = 99, details: Map<String, App.Details>? = null) =
        App(pkg, null, version, "$version.0", min, max, false, details, emptyMap(), devices)

    private fun forDevice(app: App) = AppUpdateFilter.isApiAppForDevice(context, app)

    /** Apps are kept for the model "sa1" or the form factor, within inclusive SDK bounds. */
    @Test
    fun keepsAppsForThisDeviceAndSdk() {
        assertTrue(forDevice(app(devices = listOf("phone"))))
        assertTrue(forDevice(app(devices = listOf("xb9", "sa1"))))
        assertFalse(forDevice(app(devices = listOf("tablet", "xb9"))))
        // Both bounds are inclusive: min = max = sdk keeps the app, while sdk + 1 as the minimum
        // or sdk - 1 as the maximum drops it.
        assertTrue(forDevice(app(min = sdk, max = sdk)))
        assertFalse(forDevice(app(min = sdk + 1)))
        assertFalse(forDevice(app(max = sdk - 1)))
        // After the switch to tablet qualifiers, "phone" entries stop matching and "tablet" ones
        // match.
        RuntimeEnvironment.setQualifiers("+sw800dp-w1280dp-h800dp-land")
        assertTrue(forDevice(app(devices = listOf("tablet"))))
        assertFalse(forDevice(app(devices = listOf("phone"))))
    }

    /** Installed up-to-date apps become FINISHED, others are dropped or sorted updates, new apps, rest. */
    @Test
    fun marksFinishedAndSortsUpdatesThenNewApps() {
        installPackage("p.current", 3, "3.0")
        installPackage("p.newer", 4, "4.0")
        installPackage("p.old", 1, "1.0")
        // Traced against the installed versions: p.current has 3, equal to the store's 3, so it is
        // FINISHED. p.newer has 4, above 3, so it is also FINISHED. p.old has 1, below 3, so it is
        // an update. p.new is not installed, so it is a new app. p.other lists only "xb9" and is
        // dropped.
        val apps = listOf(app("p.current"), app("p.new"), app("p.other", devices = listOf("xb9")), app("p.old"), app("p.newer"))
        val result = AppUpdateFilter.filterAppUpdates(context, apps)
        // Finished apps come last, in their input order, so p.current comes before p.newer.
        assertEquals(listOf("p.old", "p.new", "p.current", "p.newer"), result.map { it.appApi.packageName })
        assertEquals(listOf(NEW_UPDATE_AVAILABLE, NEW_APP_AVAILABLE, FINISHED, FINISHED), result.map { it.status })
    }

    /** A finished third-party app's card shows the store version only, "Open" and the uninstall link. */
    @Test
    fun finishedCardOffersOpenAndUninstall() {
        installPackage("p.current", 3, "3.0")
        installPackage("p.system", 3, "3.0", system = true)
        // The destructuring needs both apps to survive filtering, in input order.
        val (current, system) = AppUpdateFilter.filterAppUpdates(context, listOf(app("p.current"), app("p.system")))
            .map { AppUpdateItemView(context).apply { bindModel(it) } }
        // The version line reads "name (code)", using the store's values.
        assertEquals("3.0 (3)", current.findViewById<TextView>(R.id.versionAppItemTextView).text.toString())
        assertEquals("Installed", current.findViewById<TextView>(R.id.statusAppItemTextView).text.toString())
        assertEquals("Open", current.findViewById<ToolbarItemView>(R.id.updateAppItemToolbarItemView).item!!.label)
        assertEquals(View.VISIBLE, current.findViewById<View>(R.id.uninstallAppItemTextView).visibility)
        // The only difference for p.system is FLAG_SYSTEM, and that alone hides the uninstall
        // link.
        assertEquals(View.GONE, system.findViewById<View>(R.id.uninstallAppItemTextView).visibility)
    }

    /** Details come in the device language, else "en", else any language given. */
    @Test
    fun localisedDetailsFallBackToEnglishThenAny() {
        // Each label equals its language code, so the returned label shows which entry was chosen.
        fun label(vararg languages: String) =
            AppUpdate(app(details = languages.associateWith { App.Details(it, "d") }), null).findLocalizedInfo()?.label
        Locale.setDefault(Locale.FRANCE)
        assertEquals("fr", label("en", "fr"))
        Locale.setDefault(Locale.GERMANY)
        // No "de" entry exists, so "en" wins even though "fr" is listed first.
        assertEquals("en", label("fr", "en"))
        assertEquals("it", label("it"))
        // With no details at all, the result is null.
        assertNull(label())
    }

    /** A failed load shows the network error, an empty one the no-updates error, a list code 1056. */
    @Test
    fun loadResultsSelectPlaceholderOrList() {
        // Feeds the result straight into the view model, with no service or network involved.
        fun load(result: Result<List<AppUpdate>>) = ListAppViewModel(context).apply { onUpdatesLoaded(result) }
        load(Result.failure(IOException())).run {
            // Failure and an empty list share message code 1059 and differ only in the error code
            // of the ShowError state.
            assertEquals(1059, messageCode.value)
            assertEquals(ListAppViewModel.messageCodeNetworkError, (uiState.value as ListAppViewModel.UiState.ShowError).data.code)
            assertNull(appUpdates.value)
        }
        load(Result.success(emptyList())).run {
            assertEquals(1059, messageCode.value)
            assertEquals(ListAppViewModel.messageCodeNoUpdatesAvailableError, (uiState.value as ListAppViewModel.UiState.ShowError).data.code)
            assertNull(appUpdates.value)
        }
        val list = listOf(AppUpdate(app(), null))
        load(Result.success(list)).run {
            // A non-empty list switches to code 1056, publishes the list and leaves no error
            // state.
            assertEquals(1056, messageCode.value)
            assertEquals(list, appUpdates.value)
            assertNull(uiState.value)
        }
    }
}
