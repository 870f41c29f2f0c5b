/*
 * A battery indicator that shows a percentage label beside an icon chosen from the charge level
 * and charging state. Setting either percent or charging stores the value and at once redraws both
 * views through updateDisplay. updateState sets both, so the display refreshes twice, the first
 * time with the new percent and the old charging flag. The initial 100 is not shown until a setter
 * runs, because the initializer bypasses the setter.
 */
package com.briledor.android.library.ui.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.briledor.android.library.R
import app.ui.ext.isPortrait

class BatteryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int=0
): ConstraintLayout(context, attrs, defStyleAttr){

    var percent: Int = 100
    set(value){
        field=value
        updateDisplay()
    }
    var charging: Boolean = false
        set(value){
            field=value
            updateDisplay()
        }

    init{
        inflate(context, R.layout.common_view_battery, this)
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selectable_item_background_circle))
        isClickable = true
        // Label size is set in raw pixels: 20 in portrait, 25 otherwise.
        findViewById<TextView>(R.id.textBatteryTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, if (this.isPortrait()) 20f else 25f)
    }

    fun updateState(percent:Int, charging: Boolean){
        this.percent=percent
        this.charging=charging
    }

    fun updateDisplay(){
        with(findViewById<TextView>(R.id.textBatteryTextView)){
            // The value is shown as is, so 45 becomes "45%" and out-of-range numbers are displayed
            // unchanged.
            text="$percent%"
        }

        with(findViewById<ImageView>(R.id.iconBatteryImageView)){


            // Each level maps to the icon for the next step up: 0–19 to 20, 20–29 to 30, 30–49 to
            // 50, 50–59 to 60, 60–79 to 80, 80–89 to 90, and 90 or more to full. For example, 45
            // picks the 50 icon. Negative values fall through to the final else and also get the
            // full icon.
            val icon = if(!charging){
                if( 0 <= percent && 19 >= percent )
                {
                    R.drawable.ic_battery_20_white_48dp
                }
                else if( 20 <= percent && 29 >= percent )
                {
                    R.drawable.ic_battery_30_white_48dp
                }
                else if( 30 <= percent && 49 >= percent )
                {
                    R.drawable.ic_battery_50_white_48dp
                }
                else if( 50 <= percent && 59 >= percent)
                {
                    R.drawable.ic_battery_60_white_48dp
                }
                else if( 60 <= percent && 79 >= percent)
                {
                    R.drawable.ic_battery_80_white_48dp
                }
                else if( 80 <= percent && 89 >= percent)
                {
                    R.drawable.ic_battery_90_white_48dp
                }
                else if( 90 <= percent )
                {
                    R.drawable.ic_battery_full_white_48dp
                }
                else{
                    R.drawable.ic_battery_full_white_48dp
                }
            }else{
                // The charging branch uses the same ranges with the charging icon set, so 45 while
                // charging picks the charging 50 icon.
                if( 0 <= percent && 19 >= percent )
                {
                    R.drawable.ic_battery_charging_20_white_48dp
                }
                else if( 20 <= percent && 29 >= percent )
                {
                    R.drawable.ic_battery_charging_30_white_48dp
                }
                else if( 30 <= percent && 49 >= percent )
                {
                    R.drawable.ic_battery_charging_50_white_48dp
                }
                else if( 50 <= percent && 59 >= percent)
                {
                    R.drawable.ic_battery_charging_60_white_48dp
                }
                else if( 60 <= percent && 79 >= percent)
                {
                    R.drawable.ic_battery_charging_80_white_48dp
                }
                else if( 80 <= percent && 89 >= percent)
                {
                    R.drawable.ic_battery_charging_90_white_48dp
                }
                else if( 90 <= percent )
                {
                    R.drawable.ic_battery_charging_full_white_48dp
                }
                else{
                    R.drawable.ic_battery_charging_full_white_48dp
                }
            }
            setImageResource(icon)
        }
    }
}
