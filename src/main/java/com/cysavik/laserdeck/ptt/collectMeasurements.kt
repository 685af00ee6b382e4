/*
 * Hands each ranging measurement directly to the activity's renderMeasure until collection stops.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.ranging.RangingCoordinator

internal suspend fun collectMeasurements(coordinator: RangingCoordinator, activity: MainActivity) {
    coordinator.measure.collect(activity::renderMeasure)
}
