/*
 * A HorizontalScrollView for log text with two modes. With word wrap on, the child is measured to
 * exactly the viewport width, so text wraps and there is nothing to scroll. With it off, the child
 * is measured normally and may be wider. The current horizontal position is then kept through
 * focus changes and layout passes, and requests to bring a child rectangle into view are refused.
 */
package com.solnevan.mux.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView

class LogHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.horizontalScrollViewStyle,
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    private var wordWrap = true

    /**
     * The scroll reset runs before the early return, so even a repeated call with wrap on snaps
     * back to column 0. Only a real mode change triggers the remeasure.
     */
    fun setWordWrap(enabled: Boolean) {
        isHorizontalScrollBarEnabled = !enabled
        if (enabled && scrollX != 0) {
            scrollTo(0, 0)
        }
        if (wordWrap == enabled) return

        wordWrap = enabled
        requestLayout()
    }

    /**
     * Without wrap, super may scroll to reveal the focused view; the previous X is put back
     * afterwards.
     */
    override fun requestChildFocus(child: View, focused: View) {
        if (wordWrap) {
            super.requestChildFocus(child, focused)
        } else {
            val previousScrollX = scrollX
            super.requestChildFocus(child, focused)
            scrollTo(previousScrollX, scrollY)
        }
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
        // Returning false without wrap means this view does not scroll to reveal a caret or child
        // rectangle.
        return if (wordWrap) super.requestChildRectangleOnScreen(child, rectangle, immediate) else false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Without word wrap, keep the horizontal scroll position across layout passes.
        val preserveViewport = !wordWrap && isLaidOut
        val previousScrollX = scrollX
        super.onLayout(changed, left, top, right, bottom)
        // HorizontalScrollView's scrollTo clamps to the child's width, so a narrower child can't
        // leave the view scrolled past its end.
        if (preserveViewport) scrollTo(previousScrollX, scrollY)
    }

    override fun measureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int,
    ) {
        if (!wordWrap) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
            return
        }

        val margin = child.layoutParams as MarginLayoutParams
        // Example: a width of 1080 with padding of 16 on each side, no margins and nothing used
        // gives an exact width of 1048.
        val availableWidth = MeasureSpec.getSize(parentWidthMeasureSpec) - paddingLeft - paddingRight -
            margin.leftMargin - margin.rightMargin - widthUsed
        child.measure(
            MeasureSpec.makeMeasureSpec(availableWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
            getChildMeasureSpec(
                parentHeightMeasureSpec,
                paddingTop + paddingBottom + margin.topMargin + margin.bottomMargin + heightUsed,
                margin.height,
            ),
        )
    }
}
