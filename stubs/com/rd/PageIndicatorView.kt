// Replacement for com.rd.PageIndicatorView (not served): a row of dots, the selected one in its own colour.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Count, selection and colours come only from the setters, and nothing animates, unlike the
 * library's view, which also reads them from XML attributes.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 4 * resources.displayMetrics.density
    private var count = 0
    private var selection = 0
    private var selectedColor = 0
    private var unselectedColor = 0

    fun setCount(count: Int) = invalidate().also { this.count = count }

    fun setSelection(position: Int) = invalidate().also { selection = position }

    fun setSelectedColor(color: Int) = invalidate().also { selectedColor = color }

    fun setUnselectedColor(color: Int) = invalidate().also { unselectedColor = color }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(resolveSize((count * 4 * radius).toInt(), widthMeasureSpec), resolveSize((3 * radius).toInt(), heightMeasureSpec))

    override fun onDraw(canvas: Canvas) {
        val start = (width - count * 4 * radius) / 2 + 2 * radius
        for (i in 0 until count) {
            paint.color = if (i == selection) selectedColor else unselectedColor
            canvas.drawCircle(start + i * 4 * radius, height / 2f, radius, paint)
        }
    }
}
