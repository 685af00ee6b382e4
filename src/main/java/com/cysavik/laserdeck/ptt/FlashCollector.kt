package com.cysavik.laserdeck.ptt

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

/**
 * 依收到的值切換 [MainActivity] 的 `flashOverlay` 可見性：
 * true 顯示，false 隱藏。
 */
internal class FlashCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    /**
     * This sets a view property, so it needs to run on the thread that owns flashOverlay.
     */
    override suspend fun emit(value: Boolean) {
        activity.flashOverlay.visibility = if (value) View.VISIBLE else View.GONE
    }
}
