/*
 * Feeds chat message lists into MainActivity's messageAdapter, handing each emitted list to submit
 * unchanged, with no filtering or copying here.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.chat.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * 每次訊息清單更新時，把當前的 [ChatMessage] 快照提交給
 * [MainActivity] 的 `messageAdapter`。
 */
internal class MessageListCollector(private val activity: MainActivity) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) { activity.messageAdapter.submit(value) }
}
