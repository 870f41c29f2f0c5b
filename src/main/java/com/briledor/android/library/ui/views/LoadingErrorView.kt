package com.briledor.android.library.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.DensityUtils

/**
 * Placeholder for a list that is loading or failed: a progress bar, a title, a message and a
 * call-to-action button, stacked and centred. The children are built here, without a layout file.
 */
class LoadingErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    enum class State { LOADING, ERROR }

    /**
     * code is the error's id, handed back through errorId when an error is shown.
     */
    data class Data(
        val state: State,
        val code: Int? = null,
        @StringRes val titleRes: Int? = null,
        @StringRes val messageRes: Int? = null,
        @StringRes val ctaRes: Int? = null,
        val isCtaVisible: Boolean = false
    )

    /**
     * The code of the error shown; null while loading.
     */
    var errorId: Int? = null
        private set

    private val progressBar = ProgressBar(context)

    private val titleTextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTypeface(typeface, Typeface.BOLD)
    }

    private val messageTextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    private val ctaButton = Button(context)

    init {
        val padding = DensityUtils.dpToPx(context, 16)
        setPadding(padding, padding, padding, padding)

        // A packed vertical chain keeps the children together in the centre; GONE children
        // collapse out of it.
        val stack = listOf<View>(progressBar, titleTextView, messageTextView, ctaButton)
        stack.forEach { it.id = View.generateViewId() }
        stack.forEachIndexed { index, child ->
            // Texts take the full width so long messages wrap, centred.
            val isText = child === titleTextView || child === messageTextView
            if (isText) (child as TextView).gravity = Gravity.CENTER_HORIZONTAL
            val params = ConstraintLayout.LayoutParams(
                if (isText) ConstraintLayout.LayoutParams.MATCH_CONSTRAINT else ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                if (index == 0) {
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
                } else {
                    topToBottom = stack[index - 1].id
                    topMargin = DensityUtils.dpToPx(context, 8)
                }
                if (index == stack.lastIndex) {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                } else {
                    bottomToTop = stack[index + 1].id
                }
            }
            addView(child, params)
        }
    }

    /**
     * Progress with the loading texts; no button and no errorId.
     */
    fun showLoading(data: Data) {
        errorId = null
        progressBar.visibility = View.VISIBLE
        setTextOrHide(titleTextView, data.titleRes)
        setTextOrHide(messageTextView, data.messageRes)
        ctaButton.visibility = View.GONE
    }

    /**
     * The error texts, the button when data.isCtaVisible, and errorId = data.code.
     */
    fun showError(data: Data) {
        errorId = data.code
        progressBar.visibility = View.GONE
        setTextOrHide(titleTextView, data.titleRes)
        setTextOrHide(messageTextView, data.messageRes)
        data.ctaRes?.let { ctaButton.setText(it) }
        ctaButton.visibility = if (data.isCtaVisible) View.VISIBLE else View.GONE
    }

    /**
     * The call-to-action button, for its click listener.
     */
    fun getLoadingErrorButtonOnClickListener(): View = ctaButton

    private fun setTextOrHide(textView: TextView, @StringRes textRes: Int?) {
        if (textRes != null) {
            textView.setText(textRes)
            textView.visibility = View.VISIBLE
        } else {
            textView.text = null
            textView.visibility = View.GONE
        }
    }
}
