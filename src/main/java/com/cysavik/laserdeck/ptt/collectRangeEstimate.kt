/*
 * Hands each range estimate directly to the activity's renderRadar until collection stops.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.ranging.RangingCoordinator

internal suspend fun collectRangeEstimate(coordinator: RangingCoordinator, activity: MainActivity) {
    coordinator.estimate.collect(activity::renderRadar)
}
