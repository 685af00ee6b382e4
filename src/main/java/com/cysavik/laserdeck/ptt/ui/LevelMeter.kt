/*
 * Draws a horizontal row of fixed-width ticks. setLevel stores a 0..1 fill fraction, onDraw lights
 * that share of the ticks and dims the rest, and setColors swaps both colors and redraws.
 */
package com.cysavik.laserdeck.ptt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.abs

/** Noktalı CRT seviye çubuğu. */
class LevelMeter @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var level = 0f
    private var litColor = 0xFFFF2A3C.toInt()
    private var dimColor = 0xFF262D3B.toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickWidth = dp(3f)
    private val gap = dp(3f)

    fun setColors(lit: Int, dim: Int) {
        litColor = lit; dimColor = dim; invalidate()
    }

    fun setLevel(value: Float) {
        val v = value.coerceIn(0f, 1f)
        // Skips the redraw when the clamped value differs by less than 0.025 from the stored
        // level.
        if (abs(v - level) < 0.025f) return
        level = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        if (h <= 0f || w <= 0f) return
        // Counts the ticks that fit with gaps between them: at 3dp per tick and 3dp per gap, a
        // 100dp width gives (100+3)/6 = 17 ticks, and never fewer than one.
        val total = ((w + gap) / (tickWidth + gap)).toInt().coerceAtLeast(1)
        // Truncates, so a level of 0.5 with 17 ticks lights 8.
        val lit = (level * total).toInt()
        var x = 0f
        for (i in 0 until total) {
            paint.color = if (i < lit) litColor else dimColor
            canvas.drawRect(x, 0f, x + tickWidth, h, paint)
            x += tickWidth + gap
        }
    }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
}
