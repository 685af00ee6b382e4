/*
 * Each emitted publishing string triggers MainActivity.renderBoard, and the string value itself is
 * discarded here.
 */
package com.cysavik.laserdeck.ptt

import kotlinx.coroutines.flow.FlowCollector

/** 呼叫 [MainActivity.renderBoard] 以反映發佈狀態變更。 */
internal class BoardPublishingCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) { activity.renderBoard() }
}
