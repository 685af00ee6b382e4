/*
 * Turns each emitted list of board announcements into one call to MainActivity.renderBoard; the
 * emitted list itself is never passed on.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.BroadcastBoard
import kotlinx.coroutines.flow.FlowCollector

/** 呼叫 [MainActivity.renderBoard] 以重新建立佈告欄 UI。 */
internal class BoardItemsCollector(private val activity: MainActivity) : FlowCollector<List<BroadcastBoard.Announcement>> {
    override suspend fun emit(value: List<BroadcastBoard.Announcement>) { activity.renderBoard() }
}
