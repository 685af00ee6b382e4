package com.cysavik.laserdeck.ptt

/**
 * Collects svc.pttEvents into a PttEventCollector, suspending until completion or cancellation.
 */
internal suspend fun collectPttEvents(svc: PttService, activity: MainActivity) {
    svc.pttEvents.collect(PttEventCollector(activity))
}
