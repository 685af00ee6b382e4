/*
 * Collects board.items into a BoardItemsCollector, suspending until the flow completes or
 * collection is cancelled.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.BroadcastBoard

internal suspend fun collectBoardItems(board: BroadcastBoard, activity: MainActivity) {
    board.items.collect(BoardItemsCollector(activity))
}
