/*
 * Collects board.publishing into a BoardPublishingCollector, suspending the caller until the flow
 * ends or is cancelled.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.BroadcastBoard

internal suspend fun collectBoardPublishing(board: BroadcastBoard, activity: MainActivity) {
    board.publishing.collect(BoardPublishingCollector(activity))
}
