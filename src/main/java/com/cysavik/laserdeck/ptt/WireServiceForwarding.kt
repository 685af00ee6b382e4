package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.CarrierNetwork

internal class WireServiceForwarding(
    private val network: CarrierNetwork,
    private val activity: MainActivity,
) {
    suspend fun run() {
        // collect suspends for the life of the flow; each count gets a fresh CarrierIntCollector.
        network.forwarded.collect{ count -> CarrierIntCollector(activity).emit(count) }
    }
}
