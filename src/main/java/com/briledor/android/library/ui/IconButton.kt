/*
 * A compound button that inflates a text view and an icon image view into itself, then sets them
 * up from XML attributes or from code. Inflation must come first, because every helper here finds
 * its child views by id. The text and icon helpers each end by hiding their view when it has
 * nothing to show, so an empty label or a missing drawable collapses out of the layout. A touch
 * listener lifts the elevation while the button is pressed and lowers it on release or cancel.
 */
package com.briledor.android.library.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.briledor.android.library.R
import app.util.DensityUtils

class IconButton @JvmOverloads constructor(
    context: Context,
    attrs:AttributeSet? = null,
    defStyleAttr:Int= 0

):ConstraintLayout(context,attrs,defStyleAttr){

    /**
     * Reads and writes the label view directly; unlike applyText, this setter leaves the label's
     * visibility as it is.
     */
    var text:CharSequence
    get(){
        val textView=findViewById<TextView>(R.id.iconButtonTextTextView)
        return textView.text
    }
        set(value) =
             with(findViewById<TextView>(R.id.iconButtonTextTextView)){
                 this.setText(value)
             }

    init{
        inflate(context,R.layout.common_icon_button,this)
        applyStyledAttributes(attrs)
        // Defaults apply only when the layout or style gave no positive minimum: 48dp tall and
        // 90dp wide, converted to pixels for the screen density.
        if(minHeight<=0){
            minHeight= DensityUtils.dpToPx(context,48)
        }
        if(minWidth<=0){
            minWidth= DensityUtils.dpToPx(context,90)
        }
        // Raise the button while it is pressed
        setOnTouchListener(object:OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when(event?.actionMasked){
                    MotionEvent.ACTION_DOWN->
                        elevation= context.resources.getDimension(R.dimen.default_padding_x0_5)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        elevation= context.resources.getDimension(R.dimen.default_padding_x0_125)
                }
                // Returning false leaves the event unconsumed, so normal press and click handling
                // still runs after the elevation change.
                return false
            }

        })


    }


    /**
     * A resource id wins over a string when both are given. With neither, only visibility is
     * recomputed. Text that is empty after trimming, such as "  ", hides the label with GONE.
     */
    fun applyText(
        @StringRes resId: Int?=null,
        text:String?=null
    ){
        if(resId!=null) {
            with(findViewById<TextView>(R.id.iconButtonTextTextView)) {
                this.setText(resId)
            }
        }
        else if(text!=null){
            with(findViewById<TextView>(R.id.iconButtonTextTextView)){
                this.setText(text)
            }
        }
        with(findViewById<TextView>(R.id.iconButtonTextTextView)){
            visibility = if(this.text.trim().isEmpty()){
                View.GONE
            }else{
                View.VISIBLE
            }
        }
    }

    fun setText(@StringRes resId: Int){
        applyText(resId)
    }

    fun applyStyledAttributes(
        attrs:AttributeSet?,
        attrsStyleableRes: IntArray = R.styleable.IconButton,
        textAttr:Int = R.styleable.IconButton_text,
        textColorAttr:Int = R.styleable.IconButton_textColor,
        textSizeAttr:Int = R.styleable.IconButton_textSize,
        iconAttr:Int = R.styleable.IconButton_icon
    )
    {

        // Does nothing when the view is built without XML attributes. The parameters let other
        // styleable arrays reuse this mapping.
        attrs?.also {
            val a = context.obtainStyledAttributes(it, attrsStyleableRes)
            if(a.hasValue(textAttr)){
                applyText(text = a.getString(textAttr))
            }
            if(a.hasValue(textColorAttr)){
                with(findViewById<TextView>(R.id.iconButtonTextTextView)) {
                    this.setTextColor(a.getColor(textColorAttr,Color.BLACK))
                }
            }
            if(a.hasValue(textSizeAttr)){
                with(findViewById<TextView>(R.id.iconButtonTextTextView)) {
                    // The size is read as pixels and applied in pixel units, so it is not scaled a
                    // second time.
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(textSizeAttr,16).toFloat())
                }
            }
            if(a.hasValue(iconAttr)){
                applyIcon(drawable = a.getDrawable(iconAttr))
            }
            a.recycle()
        }
    }


    /**
     * Both arguments are applied in turn, so a drawable passed with a resource id replaces it. The
     * image is shown only if it ends up holding a drawable.
     */
    fun applyIcon(@DrawableRes resId: Int?=null,drawable:Drawable?=null){
        if(resId!=null) {
            with(findViewById<ImageView>(R.id.iconButtonIconImageView)) {
                this.setImageResource(resId)
            }
        }
        if(drawable!=null){
            with(findViewById<ImageView>(R.id.iconButtonIconImageView)) {
                this.setImageDrawable(drawable)
            }
        }
        with(findViewById<ImageView>(R.id.iconButtonIconImageView)) {
            visibility = if (this.drawable != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

}
