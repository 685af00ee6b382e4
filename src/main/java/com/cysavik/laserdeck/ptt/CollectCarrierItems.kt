/*
 * Collects network.items into a CarrierItemsCollector, suspending until the flow completes or
 * collection is cancelled.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.CarrierNetwork

internal suspend fun collectCarrierItems(network: CarrierNetwork, activity: MainActivity) {
    network.items.collect(CarrierItemsCollector(activity))
}
