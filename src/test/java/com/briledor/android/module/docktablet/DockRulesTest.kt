/*
 * Checks the rules that pick the dock's volume and wifi icons and the battery view's icon, feeding
 * in values and reading back the resource id each ImageView was drawn from. Expected icons are
 * looked up by the name pattern ic_<name>_white_48dp, so each list of inputs pairs by position
 * with a list of icon names.
 */
package com.briledor.android.module.docktablet

import android.view.View
import android.widget.ImageView
import app.device.info.manager.*
import com.briledor.android.library.ui.views.BatteryView
import com.briledor.android.module.docktablet.controls.ControlsDockItemView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.briledor.android.library.R as LibraryR

/** Rules behind the dock's volume, wifi and battery icons. */
@RunWith(RobolectricTestRunner::class)
class DockRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resolves short names to drawable ids, for example "volume_off" to ic_volume_off_white_48dp.
     */
    private fun icons(vararg names: String) = names.map { app.resources.getIdentifier("ic_${it}_white_48dp", "drawable", app.packageName) }
    private fun shown(root: View, id: Int) = shadowOf(root.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Only the music volume, the music and notification step counts and the wifi level vary; every
     * other position stays fixed.
     */
    private fun info(music: Int, musicSteps: Int? = null, notificationSteps: Int? = null, wifi: Int = 0) =
        DeviceInfoViewData(50, false, wifi, music, musicSteps, 0, null, 0, notificationSteps)

    /** Volume (off, down to half the music steps, up), wifi level and battery range icons. */
    @Test
    fun deviceInfoIcons() {
        val controls = ControlsDockItemView(app)
        // Without step counts, 0 shows off, 5 down and 6 up; with 15 music steps, 7 shows down and
        // 8 up, so the switch point follows the step count.
        val volume = listOf(info(0), info(5), info(6), info(7, 15, 7), info(8, 15, 7)).map {
            controls.updateVolumeIcon(it)
            shown(controls, R.id.dockControlsVolumeImageView)
        }
        assertEquals(icons("volume_off", "volume_down", "volume_up", "volume_down", "volume_up"), volume)
        // Levels -1 and 5 lie outside and show off; 0 to 4 map to the 0-bar to 4-bar icons.
        val wifi = (-1..5).map { controls.updateWifiIcon(info(0, wifi = it)); shown(controls, R.id.dockControlsWifiImageView) }
        assertEquals(icons(*listOf("off", "0_bar", "1_bar", "2_bar", "3_bar", "4_bar", "off").map { "signal_wifi_$it" }.toTypedArray()), wifi)

        val battery = BatteryView(app)
        for (kind in listOf("battery_", "battery_charging_")) {
            // Each pair of inputs marks the ends of one range: 0 to 19 shows 20, 20 to 29 shows
            // 30, 30 to 49 shows 50, 50 to 59 shows 60, 60 to 79 shows 80, 80 to 89 shows 90 and
            // 90 to 100 shows full, charging or not.
            val shownIcons = listOf(0, 19, 20, 29, 30, 49, 50, 59, 60, 79, 80, 89, 90, 100).map {
                battery.updateState(it, "charging" in kind)
                shown(battery, LibraryR.id.iconBatteryImageView)
            }
            assertEquals(icons(*listOf("20", "30", "50", "60", "80", "90", "full").flatMap { listOf("$kind$it", "$kind$it") }.toTypedArray()), shownIcons)
        }
    }
}
