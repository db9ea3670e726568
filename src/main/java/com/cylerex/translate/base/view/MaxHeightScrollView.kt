/*
 * A ScrollView whose height is capped at maxHeight, read from a layout attribute that defaults to
 * 200 px. onMeasure turns any height spec into AT_MOST of the cap or a tighter parent limit, so
 * short content wraps and longer content scrolls.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

import com.photo.translation.R

class MaxHeightScrollView: ScrollView {

    var maxHeight: Int = 0
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
         readAttributes(context,attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST maxHeight, or the parent's height when the parent sets a smaller limit.
        val parentLimit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight
            else MeasureSpec.getSize(heightMeasureSpec)
        // For example, with maxHeight 600, a parent limit of 400 gives AT_MOST 400, while a parent
        // EXACTLY 800 gives AT_MOST 600.
        val heightSpec = MeasureSpec.makeMeasureSpec(minOf(maxHeight, parentLimit), MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        // The typed array is recycled in finally even if the read throws, and the 200 default is
        // raw pixels.
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView_1)
        try {
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_1_maxHeight, 200)
        } finally {
            a.recycle()
        }
    }
}
