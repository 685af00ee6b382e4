/*
 * Passes raw 16-bit PCM through unchanged as little-endian byte pairs, so a 160-sample frame
 * becomes a 320-byte packet and back again.
 */
package com.cysavik.laserdeck.ptt.audio

/**
 * Ham s16le — codec 0. 8 kHz mono, 20 ms'lik kareler (160 örnek).
 */
class PcmCodec : VoiceCodec {
    override val id = VoiceCodec.ID_PCM
    override val sampleRate = 8000
    override val frameSamples = 160

    override fun encode(pcm: ShortArray): ByteArray {
        val out = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            out[i * 2] = (pcm[i].toInt() and 0xFF).toByte()
            out[i * 2 + 1] = ((pcm[i].toInt() shr 8) and 0xFF).toByte()
        }
        return out
    }

    /**
     * An odd trailing byte is ignored. The high byte is not masked, so its sign carries into the
     * sample: bytes FE FF decode to -2.
     */
    override fun decode(data: ByteArray): ShortArray {
        val n = data.size / 2
        val out = ShortArray(n)
        for (i in 0 until n) {
            out[i] = ((data[i * 2].toInt() and 0xFF) or (data[i * 2 + 1].toInt() shl 8)).toShort()
        }
        return out
    }

    override fun release() {}
}
