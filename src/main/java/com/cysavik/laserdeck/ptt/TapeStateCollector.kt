/*
 * Passes each emitted GpsTape.TapeState straight to the activity's renderTape, one call per value,
 * in emission order.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.GpsTape

import kotlinx.coroutines.flow.FlowCollector

// Gelen her GpsTape durumunu activity'de çizer.
class TapeStateCollector(private val activity: MainActivity) : FlowCollector<GpsTape.TapeState> {
    override suspend fun emit(value: GpsTape.TapeState) { activity.renderTape(value) }
}
