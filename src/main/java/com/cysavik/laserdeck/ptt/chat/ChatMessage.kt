package com.cysavik.laserdeck.ptt.chat

/** Sohbet mesajı modeli — metin + isteğe bağlı ek + ileti durumu. */
data class ChatMessage(
    val id: Int,
    val outgoing: Boolean,
    val text: String,
    val timestamp: Long,
    val state: State,
    /** Ek (varsa). */
    val attachment: String? = null,
) {
    enum class State { QUEUED, SENT, DELIVERED, INCOMING ;
        /**
         * An unknown, null or empty name falls back to QUEUED, so a stored record with a missing
         * or mangled state still loads.
         */
        companion object { fun parse(name: String?) = values().firstOrNull { it.name == name } ?: QUEUED } }
}
