/*
 * Reassembles link frames from byte chunks with a four-state machine: hunt SYNC0, confirm SYNC1,
 * collect the fixed header, then collect the payload plus a 4-byte CRC. State lives in fields, so
 * a frame split across feed calls completes on a later call. Frames that pass the header and CRC
 * checks go to onFrame synchronously inside feed, and failures only increment droppedFrames. After
 * each frame, scanning restarts at SYNC0 with the next unread byte.
 */
package com.cysavik.laserdeck.ptt.protocol

import java.util.zip.CRC32

/**
 * Streaming frame assembler. Feed it arbitrary byte chunks — it resyncs on the
 * [LinkProtocol.SYNC0]/[LinkProtocol.SYNC1] pair, so a corrupt or truncated frame
 * is dropped and scanning simply continues at the next preamble. Never throws on
 * bad input bytes.
 */
class FrameParser(private val onFrame: (LinkFrame) -> Unit) {

    private enum class State { SYNC0, SYNC1, HEADER, PAYLOAD_CRC }

    private var state = State.SYNC0
    private val header = ByteArray(LinkProtocol.HEADER_LEN)
    private var headerPos = 0
    private var payloadLen = 0
    private var body = ByteArray(0)   // payload + crc
    private var bodyPos = 0

    /** Count of frames dropped due to header or CRC failure. */
    var droppedFrames = 0L
        private set

    /**
     * Reads data[0 until length], and a length above data.size throws. onFrame runs on the
     * caller's thread before feed returns.
     */
    fun feed(data: ByteArray, length: Int = data.size) {
        var i = 0
        while (i < length) {
            val b = data[i].toInt() and 0xFF
            i++
            when (state) {
                State.SYNC0 -> if (b == LinkProtocol.SYNC0) state = State.SYNC1
                State.SYNC1 -> state = when (b) {
                    LinkProtocol.SYNC1 -> { headerPos = 0; State.HEADER }
                    // For input AA AA 7E, the second AA keeps the parser in SYNC1, so the 7E still
                    // opens a header.
                    LinkProtocol.SYNC0 -> State.SYNC1          // could be run of SYNC0s
                    else -> State.SYNC0
                }
                State.HEADER -> {
                    header[headerPos++] = b.toByte()
                    if (headerPos == LinkProtocol.HEADER_LEN) {
                        val version = header[0].toInt() and 0xFF
                        // Example: header bytes 4..5 = 03 00 give payloadLen 3, so body becomes 7
                        // bytes.
                        payloadLen = (header[4].toInt() and 0xFF) or
                            ((header[5].toInt() and 0xFF) shl 8)
                        // A rejected header's bytes are not rescanned for a preamble.
                        if (version != LinkProtocol.VERSION ||
                            payloadLen > LinkProtocol.MAX_PAYLOAD
                        ) {
                            // Garbage header; resume hunting past it.
                            droppedFrames++
                            state = State.SYNC0
                        } else {
                            body = ByteArray(payloadLen + 4)
                            bodyPos = 0
                            state = State.PAYLOAD_CRC
                        }
                    }
                }
                State.PAYLOAD_CRC -> {
                    body[bodyPos++] = b.toByte()
                    if (bodyPos == body.size) {
                        finishFrame()
                        state = State.SYNC0
                    }
                }
            }
        }
    }

    private fun finishFrame() {
        val crc = CRC32().apply {
            update(header)
            // Sync bytes are excluded, so the checksum covers only the 6 header bytes and the
            // payload.
            update(body, 0, payloadLen)
        }
        val expected = readU32Le(body, payloadLen)
        // Both values are unsigned 32-bit numbers held in Long, so they compare directly.
        if (crc.value != expected) {
            droppedFrames++
            return
        }
        val type = header[1].toInt() and 0xFF
        val seq = (header[2].toInt() and 0xFF) or ((header[3].toInt() and 0xFF) shl 8)
        onFrame(LinkFrame(type, seq, body.copyOfRange(0, payloadLen)))
    }

    private fun readU32Le(b: ByteArray, o: Int): Long =
        (b[o].toLong() and 0xFF) or
            ((b[o + 1].toLong() and 0xFF) shl 8) or
            ((b[o + 2].toLong() and 0xFF) shl 16) or
            ((b[o + 3].toLong() and 0xFF) shl 24)
}
