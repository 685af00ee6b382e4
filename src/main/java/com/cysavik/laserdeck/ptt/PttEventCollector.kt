/*
 * Unit events carry no data, so each emission triggers MainActivity.refreshPtt exactly once;
 * nothing is buffered or merged here.
 */
package com.cysavik.laserdeck.ptt

import kotlinx.coroutines.flow.FlowCollector

/**
 * [PttService.pttEvents] 的收集器，持有 [MainActivity]，
 * 每次收到事件時呼叫 `refreshPtt()`。
 */
internal class PttEventCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { activity.refreshPtt() }
}
