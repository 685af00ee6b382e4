package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.CarrierNetwork

internal class WireServiceForwarding(
    private val network: CarrierNetwork,
    private val activity: MainActivity,
) {
    suspend fun run() {
        // collect suspends for the life of the flow; each packet gets a fresh ForwardCollector.
        network.forwarded.collect{ packet -> CarrierIntCollector(activity).emit(packet) }
    }
}
