/*
 * Bridges an Int flow to MainActivity: each emission, repeated or not, makes one renderCarrier
 * call.
 */
package com.cysavik.laserdeck.ptt

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到任何整數值時都呼叫 [MainActivity.renderCarrier]；值本身不使用。
 */
internal class CarrierIntCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { activity.renderCarrier() }
}
