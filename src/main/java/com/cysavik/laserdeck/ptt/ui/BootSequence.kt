/*
 * Animates a boot-style log into a TextView. run launches one coroutine that appends colored
 * header lines, then tag/label/value rows, refreshing the view and pausing after each, and finally
 * shows a ready prompt and calls onDone. run and skip share the single job field, so only one
 * animation is active at a time.
 */
package com.cysavik.laserdeck.ptt.ui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/**
 * CRT-tarzi acilis bandi: satirlar tek tek yazilir,
 * ardindan onDone cagrilir.
 */
class BootSequence(
    private val view: TextView,
    private val scope: CoroutineScope,
    private val dimColor: Int,
    private val accentColor: Int,
    private val textColor: Int,
) {
    data class Line(val tag: String, val label: String, val value: String)

    private var job: Job? = null

    fun run(header: List<String>, lines: List<Line>, onDone: () -> Unit) {
        // Cancels any earlier animation so two coroutines never append to the same view at once.
        job?.cancel()
        val buf = SpannableStringBuilder()
        job = scope.launch {
            // Header lines starting with LASERDECK use the accent color, and all other header
            // lines are dimmed.
            for (h in header) {
                appendPlain(buf, h, if (h.startsWith("LASERDECK")) accentColor else dimColor)
                view.text = buf
                delay(LINE_DELAY_MS)
            }
            appendPlain(buf, "", dimColor)
            for (ln in lines) {
                appendLine(buf, ln)
                view.text = buf
                delay(LINE_DELAY_MS)
            }
            appendPlain(buf, "", dimColor)
            appendPlain(buf, "> HAZIR_", accentColor)
            view.text = buf
            delay(TAIL_DELAY_MS)
            // Reached only if the coroutine was not cancelled; after skip, the pending delay
            // throws and onDone is never called.
            onDone()
        }
    }

    fun skip() {
        job?.cancel()
        job = null
    }

    private fun appendLine(buf: SpannableStringBuilder, ln: Line) {
        var start = buf.length
        buf.append("[").append(ln.tag).append("] ")
        // The tag's span covers both brackets and the trailing space; only a tag that trims to OK
        // gets the accent color.
        buf.setSpan(ForegroundColorSpan(if (ln.tag.trim() == "OK") accentColor else dimColor), start, buf.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = buf.length
        // Pads the label toward column 26 with at least one dot: a 20-character label gets 6 dots,
        // and a 30-character label gets 1.
        val dots = ".".repeat((26 - ln.label.length).coerceAtLeast(1))
        buf.append(ln.label).append(" ").append(dots).append(" ")
        buf.setSpan(ForegroundColorSpan(dimColor), start, buf.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = buf.length
        buf.append(ln.value).append("\n")
        buf.setSpan(ForegroundColorSpan(textColor), start, buf.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun appendPlain(buf: SpannableStringBuilder, text: String, color: Int) {
        val start = buf.length
        buf.append(text).append("\n")
        buf.setSpan(ForegroundColorSpan(color), start, buf.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val LINE_DELAY_MS = 55L
        private const val TAIL_DELAY_MS = 420L
    }
}
