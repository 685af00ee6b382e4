/*
 * Each emitted parcel list, empty or not, triggers one MainActivity.renderCarrier call, and the
 * list is dropped rather than handed over.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.CarrierNetwork
import kotlinx.coroutines.flow.FlowCollector

/** 呼叫 [MainActivity.renderCarrier] 重新建立 parcel UI。 */
internal class CarrierItemsCollector(private val activity: MainActivity) : FlowCollector<List<CarrierNetwork.Parcel>> {
    override suspend fun emit(value: List<CarrierNetwork.Parcel>) { activity.renderCarrier() }
}
