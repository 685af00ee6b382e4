/*
 * Collects svc.flash into a FlashCollector, suspending until completion or cancellation.
 */
package com.cysavik.laserdeck.ptt

internal suspend fun collectFlash(svc: PttService, activity: MainActivity) {
    svc.flash.collect(FlashCollector(activity))
}
