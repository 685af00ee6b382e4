package com.cysavik.laserdeck.ptt

/**
 * Collects svc.transfers into a TransferCollector, suspending until completion or cancellation.
 */
internal suspend fun collectTransfers(svc: PttService, activity: MainActivity) {
    svc.transfers.collect(TransferCollector(activity))
}
