/*
 * Keeps a view's measured size to a chosen width-to-height shape. The ratio set by setAspectRatio
 * is state that onMeasure reads on the next layout pass, and the requestLayout call in the setter
 * triggers that pass.
 */
package com.talvanix.flexandroid.utils

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A [TextureView] that measures itself to the largest size of the aspect ratio given to
 * [setAspectRatio] that fits in the space it is offered; until then it takes that space as it is.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either part means no ratio has been set, and this test also keeps the
        // divisions below from dividing by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else if (width * ratioHeight < height * ratioWidth) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
    }
}
