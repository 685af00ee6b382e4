package com.cysavik.laserdeck.ptt.protocol

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

/**
 * Wire format for the link channel: SYNC0, SYNC1, a 6-byte header
 * (version, type, seq u16 LE, payload length u16 LE), the payload and a
 * CRC32 (LE) over header + payload. This object owns the codec and the
 * message payload helpers.
 */
object LinkProtocol {
    const val SYNC0 = 0xAA
    const val SYNC1 = 0x7E
    const val VERSION = 1
    const val HEADER_LEN = 6
    /** Largest payload accepted in a frame. */
    const val MAX_PAYLOAD = 2048
    /**
     * Leaves 8 bytes of MAX_PAYLOAD (2048 - 2040) for per-chunk fields.
     */
    const val MAX_CHUNK_BYTES = 2040

    const val TYPE_PING = 0x01
    const val TYPE_PONG = 0x02

    // ---- Audio --------------------------------------------------------------
    const val TYPE_AUDIO_START = 0x10
    const val TYPE_AUDIO_FRAME = 0x11
    const val TYPE_AUDIO_END = 0x12

    // ---- Text chat ----------------------------------------------------------
    // Text. Payload: msgId(u32 LE) + UTF-8 text.
    const val TYPE_TEXT = 0x20
    // Delivery ack. Payload: msgId(u32 LE).
    const val TYPE_TEXT_ACK = 0x21

    // ---- Voice call ---------------------------------------------------------
    const val TYPE_CALL_INVITE = 0x30
    const val TYPE_CALL_RINGING = 0x31
    const val TYPE_CALL_ACCEPT = 0x32
    const val TYPE_CALL_DECLINE = 0x33
    const val TYPE_CALL_END = 0x34
    const val TYPE_CALL_AUDIO = 0x35

    // ---- Ranging ------------------------------------------------------------
    const val TYPE_RANGE_HELLO = 0x40
    const val TYPE_RANGE_REPORT = 0x42

    // ---- File transfer ------------------------------------------------------
    const val TYPE_FILE_OFFER = 0x50
    const val TYPE_FILE_ACCEPT = 0x51
    const val TYPE_FILE_CHUNK = 0x52
    const val TYPE_FILE_DONE = 0x53
    const val TYPE_FILE_CANCEL = 0x54

    // ---- Clock sync ---------------------------------------------------------
    const val TYPE_CLOCK_PING = 0x60
    const val TYPE_CLOCK_PONG = 0x61

    // ---- Show system --------------------------------------------------------
    const val TYPE_SHOW_CUE = 0x62
    const val TYPE_SHOW_STOP = 0x63

    // ---- Carry --------------------------------------------------------------
    const val TYPE_CARRY_INDEX = 0x64
    const val TYPE_CARRY_WANT = 0x65
    const val TYPE_CARRY_ITEM = 0x66

    // ---- Vault --------------------------------------------------------------
    const val TYPE_VAULT_REQUEST = 0x67
    const val TYPE_VAULT_HALF = 0x68

    // Call decline reasons.
    const val DECLINE_USER = 0
    const val DECLINE_BUSY = 1
    const val DECLINE_TIMEOUT = 2

    fun encode(frame: LinkFrame): ByteArray {
        // The parser drops frames longer than MAX_PAYLOAD, so they are refused here instead of
        // sent.
        require(frame.payload.size <= MAX_PAYLOAD) { "payload too large" }
        // header bytes
        val head = ByteArray(HEADER_LEN)
        head[0] = VERSION.toByte()
        // Only the low 8 bits of type and 16 bits of seq go on the wire; larger values wrap, e.g.
        // seq 65536 is sent as 0.
        head[1] = frame.type.toByte()
        head[2] = (frame.seq and 0xFF).toByte()
        head[3] = ((frame.seq shr 8) and 0xFF).toByte()
        head[4] = (frame.payload.size and 0xFF).toByte()
        head[5] = ((frame.payload.size shr 8) and 0xFF).toByte()

        val crc = CRC32().apply {
            update(head)
            update(frame.payload, 0, frame.payload.size)
        }.value

        // Exact frame size: 2 sync + 6 header + payload + 4 CRC, e.g. 22 bytes for a 10-byte
        // payload.
        val out = ByteArrayOutputStream(2 + HEADER_LEN + frame.payload.size + 4)
        out.write(SYNC0)
        out.write(SYNC1)
        out.write(head)
        out.write(frame.payload)
        // CRC32 little-endian
        out.write((crc and 0xFF).toInt())
        out.write(((crc shr 8) and 0xFF).toInt())
        out.write(((crc shr 16) and 0xFF).toInt())
        out.write(((crc shr 24) and 0xFF).toInt())
        return out.toByteArray()
    }

    // ---- Message codec ------------------------------------------------------
    // Message payloads carry a 4-byte msgId up front so acks can be matched
    // to the right message. Max text keeps msgId + text within MAX_PAYLOAD.
    const val MAX_TEXT_BYTES = 2044

    /** Encode a text message payload: u32-LE msgId + utf-8 text. */
    fun encodeText(msgId: Int, text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_8)
        // 2044 + 4 msgId bytes = 2048, exactly MAX_PAYLOAD.
        require(body.size <= MAX_TEXT_BYTES) { "text too long: ${body.size} B" }
        val payload = ByteArray(4 + body.size)
        writeIdLe(payload, msgId)
        body.copyInto(payload, destinationOffset = 4)
        return payload
    }

    fun encodeAck(msgId: Int): ByteArray = ByteArray(4).also { writeIdLe(it, msgId) }

    /**
     * Returns null for payloads shorter than 4 bytes; the result is a signed Int, so ids with the
     * top bit set come back negative.
     */
    fun readMsgId(payload: ByteArray): Int? =
        if (payload.size < 4) null
        else (payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8) or
            ((payload[2].toInt() and 0xFF) shl 16) or ((payload[3].toInt() and 0xFF) shl 24)

    /**
     * A payload of exactly the msgId yields an empty string.
     */
    fun readText(payload: ByteArray): String =
        if (payload.size <= 4) "" else String(payload, 4, payload.size - 4, Charsets.UTF_8)

    private fun writeIdLe(dst: ByteArray, id: Int) {
        dst[0] = (id and 0xFF).toByte()
        dst[1] = ((id shr 8) and 0xFF).toByte()
        dst[2] = ((id shr 16) and 0xFF).toByte()
        dst[3] = ((id shr 24) and 0xFF).toByte()
    }
}
