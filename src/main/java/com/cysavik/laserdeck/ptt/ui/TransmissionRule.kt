/*
 * Draws one vertical line down the centre of the view, with a stroke as wide as the view so it
 * fills it edge to edge. setRule stores a style and colour and asks for a redraw, and onDraw
 * rebuilds the shared Paint from those two fields on every pass.
 */
package com.cysavik.laserdeck.ptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/*
 * A vertical rule as wide as the view, drawn solid, faded or dashed.
 */
class TransmissionRule @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class Style { SOLID, FADED, DASHED }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Dashes are 3dp on and 5dp off, converted to pixels once at construction.
     */
    private val dash = DashPathEffect(floatArrayOf(dp(3f), dp(5f)), 0f)

    private var ruleStyle = Style.SOLID
    private var ruleColor = Color.WHITE

    fun setRule(style: Style, color: Int) {
        // Unchanged values return early, so no redraw is requested.
        if (style == ruleStyle && color == ruleColor) return
        ruleStyle = style
        ruleColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        // Nothing is drawn until layout has given the view a size.
        if (w <= 0f || height <= 0) return
        paint.strokeWidth = w
        paint.color = ruleColor
        // Alpha is set after color because setting the colour also replaces the alpha. Faded draws
        // at 120 of 255.
        paint.alpha = if (ruleStyle == Style.FADED) 120 else 255
        paint.pathEffect = if (ruleStyle == Style.DASHED) dash else null
        // Butt caps keep each dash at its exact length.
        paint.strokeCap = if (ruleStyle == Style.DASHED) Paint.Cap.BUTT else Paint.Cap.ROUND
        val cx = w / 2f
        // Round caps stick out by half the stroke width, so inset the line ends
        val pad = if (ruleStyle == Style.DASHED) 0f else w / 2f
        canvas.drawLine(cx, pad, cx, height - pad, paint)
    }

    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
}
