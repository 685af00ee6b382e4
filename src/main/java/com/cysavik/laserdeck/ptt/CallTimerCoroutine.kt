package com.cysavik.laserdeck.ptt

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

// Görüşme süresini coroutine aktif olduğu sürece yarım saniyede bir
// dakika:saniye olarak günceller.
class CallTimerCoroutine(private val startedAt: Long, private val activity: MainActivity) {
    suspend operator fun invoke() {
        // Stops at the next check once the coroutine is cancelled; delay also throws on
        // cancellation.
        while (coroutineContext.isActive) {
            // Clamped so a clock set back shows 00:00; 125000 ms gives 125 s, shown as 02:05.
            val sec = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(0)
            activity.txtCallTimer.text = String.format("%02d:%02d", sec / 60, sec % 60)
            delay(500)
        }
    }
}
