/*
 * Robolectric tests for shared UI parts: ConfirmDialog's layout, text and click rules, the list
 * screen's error dialog, the toolbar and its items, IconButton, the battery and fake status bar
 * views, the menu's orientation and the staggered grid's column count. Views are built on a set-up
 * Activity wrapped in the app theme and found by id. Small extensions read text, visibility and
 * the resource id a drawable was created from through Robolectric shadows. Dialog checks read the
 * latest dialog's decor view, so each must run right after its own dialog is shown.
 */
package com.briledor.android.library

import android.app.Activity
import android.content.DialogInterface.*
import android.graphics.Color
import android.graphics.drawable.*
import android.view.*
import android.view.View.*
import android.view.View.MeasureSpec.*
import android.widget.*
import app.dialog.ConfirmDialog
import com.briledor.android.library.components.grid.BasicStaggeredGridLayoutManager
import com.briledor.android.library.components.menu.BriledorMenuView
import com.briledor.android.library.components.toolbar.*
import com.briledor.android.library.components.toolbar.ToolbarItemView.*
import com.briledor.android.library.ui.IconButton
import com.briledor.android.library.ui.views.*
import com.briledor.android.store.*
import com.briledor.android.store.listapp.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

/** ConfirmDialog and the library views. */
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    // A set-up Activity supplies a window for dialogs, and the theme wrapper makes the library
    // layouts inflate under AppTheme.
    private val ctx = ContextThemeWrapper(Robolectric.buildActivity(Activity::class.java).setup().get(), R.style.AppTheme)
    private val icon = R.drawable.ic_battery_20_white_48dp
    private fun View.tv(id: Int) = findViewById<TextView>(id)
    private fun View.texts(vararg ids: Int) = ids.map { tv(it).text.toString() }
    private fun View.vis(vararg ids: Int) = ids.map { findViewById<View>(it).visibility }
    // Robolectric records the resource id a drawable was loaded from, so icons are compared by id
    // instead of by image.
    private fun res(d: Drawable) = shadowOf(d).createdFromResId
    // The most recently shown dialog anywhere; it is the one under test only when read right after
    // that dialog is created.
    private fun root() = ShadowDialog.getLatestDialog().window!!.decorView
    // Order is yes, other, no; the expected lists below follow it.
    private val buttons = intArrayOf(R.id.yesDialog2Button, R.id.otherDialog2Button, R.id.noDialog2Button)

    /** Title, content, buttons with icons, sizing, dismissal on a button. */
    @Test
    fun confirmDialogShowsAndDismisses() {
        // 500 lines make the content taller than the screen, so the scroll view's height cap comes
        // into play.
        val long = "l\n".repeat(500)
        val d = ConfirmDialog.create(ctx, title = "T", content = long, yesText = "Y", yesIcon = icon, noText = "N", noIcon = icon, otherText = "O", otherIcon = icon)
        val root = root()
        assertTrue(d.isShowing)
        assertEquals(listOf("T", long, "Y", "O", "N"), root.texts(R.id.titleTextView, R.id.contentDialog2TextView, *buttons))
        buttons.forEach { assertNotNull(root.tv(it).compoundDrawables[0]) }
        val lp = root.findViewById<View>(R.id.rootDialog2ConstraintLayout).layoutParams as FrameLayout.LayoutParams
        // Both side margins of the dialog's root are expected to be 24.
        assertEquals(24 to 24, lp.marginStart to lp.marginEnd)
        val scroll = root.findViewById<View>(R.id.contentDialog2ScrollView)
        // Even measured with an unspecified height, the content scroll view must stop at half the
        // display height, capping tall content.
        scroll.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED))
        assertEquals(ctx.resources.displayMetrics.heightPixels / 2, scroll.measuredHeight)
        // A tap on any button dismisses the dialog; the middle one is used here.
        root.tv(R.id.otherDialog2Button).performClick()
        assertFalse(d.isShowing)
    }

    /** Rules: text vs resource, no text hides, no title, button mapping. */
    @Test
    fun confirmDialogRules() {
        // Both literal texts and resources are given: yesText "Ok" is non-blank and wins over its
        // resource, while noText " " is blank, so the no button falls back to its resource
        // "Retry". No title and no other button are passed.
        val d = ConfirmDialog.create(ctx, contentRes = R.string.common_retry, yesText = "Ok", yesTextRes = R.string.common_yes, noText = " ", noTextRes = R.string.common_retry)
        val root = root()
        val bar = root.findViewById<View>(R.id.dialog2BriledorToolbarView)
        // Without a title the toolbar is hidden, and without other text the middle button is
        // hidden.
        assertEquals(listOf(GONE, VISIBLE, GONE, VISIBLE), root.vis(R.id.dialog2BriledorToolbarView, *buttons))
        // With the title bar hidden, its top and bottom padding are expected to match.
        assertEquals(bar.paddingBottom, bar.paddingTop)
        assertEquals(listOf("Retry", "Ok", "Retry"), root.texts(R.id.contentDialog2TextView, R.id.yesDialog2Button, R.id.noDialog2Button))
        val which = mutableListOf<Int>()
        d.setClickListener { _, w -> which += w }
        // Clicking yes, other and no in that order must report DialogInterface's positive, neutral
        // and negative constants.
        buttons.forEach { root.tv(it).performClick() }
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE), which)
    }

    /** The list screen shows it for ShowDialogError. */
    @Test
    fun listScreenShowsDialogError() {
        // Opening the store screen needs a running store server and a connected service; the
        // device-info manager is released first so it starts clean.
        val server = StoreTestSupport.startStore()
        StoreTestSupport.connectService()
        releaseDeviceInfo(ctx)
        val controller = Robolectric.buildActivity(StoreActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<ListAppFragment>().single()
        // The view model is a private field, read by reflection so a state can be pushed into it
        // directly.
        val vm = ListAppFragment::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(fragment) as ListAppViewModel
        // Posting ShowDialogError with a title and a content resource must open a ConfirmDialog
        // showing that title, the resolved content and the default "Yes" label.
        vm.uiState.value = ListAppViewModel.UiState.ShowDialogError("Oops", R.string.common_retry)
        assertEquals(listOf("Oops", "Retry", "Yes"), root().texts(R.id.titleTextView, R.id.contentDialog2TextView, R.id.yesDialog2Button))
        controller.destroy()
        server.stop()
    }

    /** BriledorToolbarView from XML attributes, with end item removal by id. */
    @Test
    fun toolbarView() {
        // Title and subtitle come from an attribute set built in the test instead of from a layout
        // file.
        val bar = BriledorToolbarView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.title, "T").addAttribute(R.attr.subtitle, "S").build())
        bar.addStartMenuItem(Item(5))
        // End items have ids 7, 8 and 9; removing 8 and the absent 42 must leave E7 and E9 in
        // order, so removing an unknown id changes nothing.
        listOf(7, 8, 9).forEach { bar.addEndMenuItem(Item(it, label = "E$it")) }
        assertEquals(listOf("T", "S"), bar.texts(R.id.titleTextView, R.id.subtitleTextView))
        // A null subtitle hides its view, while both menus stay visible because each holds items.
        bar.subtitle = null
        assertEquals(listOf(GONE, VISIBLE, VISIBLE), bar.vis(R.id.subtitleTextView, R.id.startMenuToolbarLinearLayout, R.id.endMenuToolbarLinearLayout))
        bar.removeEndMenuItem(8)
        bar.removeEndMenuItem(42)
        val end = bar.findViewById<LinearLayout>(R.id.endMenuToolbarLinearLayout)
        assertEquals(listOf("E7", "E9"), (0 until end.childCount).map { end.getChildAt(it).tv(R.id.labelToolbarItemTextView).text })
        val content = View(ctx)
        // The content view is placed in the toolbar's content frame and the title is hidden.
        bar.setContentView(content)
        assertEquals(R.id.contentToolbarFrameLayout, (content.parent as View).id)
        assertEquals(GONE, bar.tv(R.id.titleTextView).visibility)
        val root = bar.findViewById<View>(R.id.rootToolbarConstraintLayout)
        // Pairs the separator's visibility with the root background color, so each setupToolbar
        // mode is checked in one assertion.
        val state = { bar.vis(R.id.bottomSeparatorToolbarView) + (root.background as ColorDrawable).color }
        bar.setBackgroundFromColor(colorInt = Color.RED)
        // Per the assertions, mode 1 shows the bottom separator and keeps the red background; mode
        // 0 hides the separator and makes the background transparent.
        bar.setupToolbar(1)
        assertEquals(listOf(VISIBLE, Color.RED), state())
        bar.setupToolbar(0)
        assertEquals(listOf(GONE, Color.TRANSPARENT), state())
    }

    /** ToolbarItemView, label hidden in portrait unless asked for. */
    @Test
    fun toolbarItemView() {
        val clicked = mutableListOf<Int>()
        val view = ToolbarItemView(ctx)
        // Under the test's default portrait configuration the label is expected hidden, and a
        // non-null color filter on the icon shows the tint was applied.
        view.item = Item(3, labelRes = R.string.common_retry, labelColorRes = R.color.darkPrimaryColor, iconRes = icon, iconTintRes = R.color.darkPrimaryColor,
            listener = object : ItemListener { override fun onItemClick(v: ToolbarItemView, i: Item) { clicked += i.id } })
        val label = view.tv(R.id.labelToolbarItemTextView)
        val image = view.findViewById<ImageView>(R.id.iconToolbarItemImageView)
        assertEquals(listOf("Retry", ctx.getColor(R.color.darkPrimaryColor), GONE, icon, true), listOf(label.text, label.currentTextColor, label.visibility, res(image.drawable), image.colorFilter != null))
        view.performClick()
        assertEquals(listOf(3), clicked)
        // A long click is consumed and shows the label as a toast.
        assertTrue(view.performLongClick())
        assertEquals("Retry", ShadowToast.getTextOfLatestToast())
        // With both label and labelRes set, the literal "S" is shown, and isLabelVisibleInPortrait
        // makes it visible.
        view.item = Item(4, label = "S", labelRes = R.string.common_yes, isLabelVisibleInPortrait = true)
        assertEquals("S" to VISIBLE, label.text to label.visibility)
    }

    /** IconButton from XML attributes and in code. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun iconButton() {
        // Under xhdpi the size is given as 21px so it reads back as 21 without density scaling,
        // and "#ff0000" equals Color.RED.
        val button = IconButton(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Go").addAttribute(R.attr.textColor, "#ff0000")
            .addAttribute(R.attr.textSize, "21px").addAttribute(R.attr.icon, "@drawable/ic_battery_20_white_48dp").build())
        val text = button.tv(R.id.iconButtonTextTextView)
        val image = button.findViewById<ImageView>(R.id.iconButtonIconImageView)
        assertEquals(listOf("Go", Color.RED, 21f, VISIBLE, icon), listOf(text.text, text.currentTextColor, text.textSize, image.visibility, res(image.drawable)))
        // Given both a resource and a text, the resource wins, so "Yes" shows instead of "x".
        button.applyText(R.string.common_yes, "x")
        assertEquals("Yes" to VISIBLE, text.text to text.visibility)
        // A blank text hides the label view.
        button.applyText(text = " ")
        assertEquals(GONE, text.visibility)
        button.applyIcon(R.drawable.ic_battery_30_white_48dp)
        assertEquals(R.drawable.ic_battery_30_white_48dp, res(image.drawable))
    }

    /** BatteryView, FakeStatusBarView, BriledorMenuView (Orientation follows the screen's). */
    @Test
    fun smallViews() {
        // 45 falls in the 30 to 49 range, which shows the charging_50 icon; the text is the
        // percent followed by a percent sign.
        val battery = BatteryView(ctx).apply { updateState(45, true) }
        assertEquals(listOf("45%", R.drawable.ic_battery_charging_50_white_48dp), listOf(battery.tv(R.id.textBatteryTextView).text, res(battery.findViewById<ImageView>(R.id.iconBatteryImageView).drawable)))
        // Measured with an exact height of 999, the fake status bar still takes the system's
        // status_bar_height, so it ignores the height offered by its parent.
        val bar = FakeStatusBarView(ctx).apply { measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(999, EXACTLY)) }
        assertEquals(ctx.resources.run { getDimensionPixelSize(getIdentifier("status_bar_height", "dimen", "android")) }, bar.measuredHeight)
        // One menu is built per Layout value, in declaration order, and its first child's
        // orientation is read.
        assertEquals(listOf(LinearLayout.HORIZONTAL, LinearLayout.VERTICAL, LinearLayout.HORIZONTAL),
            BriledorMenuView.Layout.values().map { (BriledorMenuView(ctx).apply { layout = it }.getChildAt(0) as LinearLayout).orientation })
    }

    /** Rule: one column on tablets or in portrait, else two. */
    @Test
    fun staggeredGridSpanCount() {
        // The qualifiers change before each manager is built: portrait gives 1 column, landscape
        // 2, and landscape with a smallest width of 800dp gives 1 again.
        assertEquals(listOf(1, 2, 1), listOf("+port", "+land", "+sw800dp-land").map {
            RuntimeEnvironment.setQualifiers(it)
            BasicStaggeredGridLayoutManager(RuntimeEnvironment.getApplication()).spanCount
        })
    }
}
