/*
 * Persists each peer's chat history as one JSON object per line, in a file chosen by fileFor under
 * a fixed subdirectory. save turns messages into JSON lines and load rebuilds ChatMessage objects
 * from the same keys. Each public method holds the instance lock, so one store never reads and
 * writes a file at once.
 */
package com.cysavik.laserdeck.ptt.chat

import java.io.File
import org.json.JSONObject

/**
 * Sohbet geçmişini eş başına JSONL dosyasında saklar. Her eş için son [MAX_MESSAGES] mesaj
 * tutulur; en yeni mesajlar korunur. Dosya hatası sohbeti düşürmemeli — bu hatalar
 * yutulur (runCatching).
 */
class MessageStore(private val baseDir: File) {

    private fun fileFor(peerAddress: String): File {
        // Characters that are not letters or digits are dropped, so "AA:BB:CC" becomes
        // "AABBCC.jsonl".
        val safe = peerAddress.filter { it.isLetterOrDigit() }.ifEmpty { "bilinmeyen" }
        val dir = File(baseDir, DIR_NAME).apply { mkdirs() }
        return File(dir, "$safe.jsonl")
    }

    @Synchronized
    fun load(peerAddress: String): List<ChatMessage> {
        val f = fileFor(peerAddress)
        if (!f.exists()) return emptyList()
        return runCatching {
            // A line that fails to parse is skipped on its own, and a failed read of the whole
            // file returns an empty list.
            f.readLines().mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                runCatching {
                    val o = JSONObject(line)
                    ChatMessage(
                        id = o.getInt("id"), outgoing = o.getBoolean("out"), text = o.getString("text"),
                        timestamp = o.getLong("ts"), state = ChatMessage.State.parse(o.optString("state")),
                        attachment = o.optString("att").ifBlank { null },
                    )
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun save(peerAddress: String, messages: List<ChatMessage>) {
        val f = fileFor(peerAddress)
        // Only the newest messages are kept: 620 messages keep indices 120 to 619.
        val trimmed = if (messages.size > MAX_MESSAGES) messages.subList(messages.size - MAX_MESSAGES, messages.size) else messages
        val text = buildString {
            for (m in trimmed) {
                append(JSONObject().put("id", m.id).put("out", m.outgoing).put("text", m.text)
                    .put("ts", m.timestamp).put("state", m.state.name).put("att", m.attachment ?: "").toString())
                append('\n')
            }
        }
        runCatching {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(text)
            // If the rename fails, the text is written directly to the file and the temporary file
            // is deleted.
            if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
        }
    }

    @Synchronized
    fun clear(peerAddress: String) { runCatching { fileFor(peerAddress).delete() } }

    companion object {
        private const val DIR_NAME = "sohbet"
        const val MAX_MESSAGES = 500
    }
}
