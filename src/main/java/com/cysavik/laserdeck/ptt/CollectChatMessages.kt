/*
 * Collects messenger.messages into a MessageListCollector, suspending until that flow ends or is
 * cancelled.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.chat.Messenger

internal suspend fun collectChatMessages(messenger: Messenger, activity: MainActivity) {
    messenger.messages.collect(MessageListCollector(activity))
}
