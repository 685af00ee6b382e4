/*
 * Forwards each emitted call state to the activity, rendering the call first and then running
 * refreshPtt.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.call.CallState

import kotlinx.coroutines.flow.FlowCollector

internal class CallStateCollector(private val activity: MainActivity) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        activity.renderCall(value)
        activity.refreshPtt()
    }
}
