/*
 * Wraps a pair of platform MediaCodec instances, one encoder and one decoder, for the AMR-NB or
 * AMR-WB MIME type, and exposes them through the VoiceCodec frame interface. Both codecs are
 * created, configured and started in the constructor, so an instance is ready to use as soon as a
 * factory returns it, and it lives until release. Each encode call pushes one PCM frame in and
 * drains the compressed output that is ready. Each decode call pushes one packet in and drains PCM
 * out. Encode and decode keep separate presentation-time counters and separate locks, so one
 * thread can capture while another plays.
 */
package com.cysavik.laserdeck.ptt.audio

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteOrder

/**
 * AMR-NB / AMR-WB kodeki — `MediaCodec` sarmalı.
 *
 * AMR-NB 8 kHz, AMR-WB 16 kHz örnekleme hızıyla çalışır; her ikisi de 20 ms'lik
 * kareler kullanır (AMR-NB 160, AMR-WB 320 örnek).
 *
 * AMR-WB encoder'ı her cihazda bulunmayabilir — kullanmadan önce
 * [wideBandSupported]'a bakın.
 */
class AmrCodec private constructor(
    override val id: Int,
    override val sampleRate: Int,
    private val mime: String,
    bitRate: Int,
) : VoiceCodec {

    // 20 ms'lik kare
    override val frameSamples = sampleRate / 50

    /** Çıktıyı bekleme süresi (μs). */
    private val outTimeoutUs = 4_000L

    /**
     * encoder is guarded by encLock and decoder by decLock, and release stops each codec under
     * that same lock.
     */
    private val encoder: MediaCodec
    private val decoder: MediaCodec
    /**
     * Presentation timestamps in microseconds, advanced by 20 000 for every queued frame. For
     * example, after five queued frames encPtsUs is 100 000.
     */
    private var encPtsUs = 0L
    private var decPtsUs = 0L

    // encode ve decode kendi PTS sayaçlarıyla ayrı kilitler altında çalışır.
    private val encLock = Any()
    private val decLock = Any()

    /**
     * Each codec is mono at the factory's sample rate, and only the encoder gets a bit rate. If no
     * codec exists for the MIME type, createEncoderByType or createDecoderByType throws and the
     * constructor fails, which is why wideBandSupported matters before calling wideBand.
     */
    init {
        val enc = MediaCodec.createEncoderByType(mime)
        enc.configure(
            MediaFormat.createAudioFormat(mime, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // Gerçek zamanlı öncelik.
                setInteger(MediaFormat.KEY_PRIORITY, 0)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        enc.start()
        encoder = enc

        val dec = MediaCodec.createDecoderByType(mime)
        dec.configure(
            MediaFormat.createAudioFormat(mime, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_PRIORITY, 0)
            },
            null, null, 0,
        )
        dec.start()
        decoder = dec
    }

    /**
     * Kodlayıcıyı birkaç sessiz kareyle ısıtır; her denemedeki hata yok sayılır.
     */
    fun prime() {
        val silent = ShortArray(frameSamples)
        // Each attempt that queues input also advances encPtsUs by 20 ms, so after five successful
        // attempts the first real frame is stamped 100 000 µs.
        repeat(5) { runCatching { encode(silent) } }
    }

    /**
     * Returns the newest compressed frame available after this input, or null if the encoder
     * produced nothing within the drain wait.
     */
    override fun encode(pcm: ShortArray): ByteArray? = synchronized(encLock) {
        // A timeout of 0 means no waiting: if every input buffer is busy the PCM frame is dropped,
        // but the drain below still runs and may return output from earlier frames.
        val inIdx = encoder.dequeueInputBuffer(0)
        if (inIdx >= 0) {
            encoder.getInputBuffer(inIdx)?.run {
                clear()
                order(ByteOrder.LITTLE_ENDIAN)
                for (s in pcm) putShort(s)
                // The length is in bytes, two per sample: a 160-sample AMR-NB frame queues 320
                // bytes and a 320-sample AMR-WB frame queues 640.
                encoder.queueInputBuffer(inIdx, 0, pcm.size * 2, encPtsUs, 0)
                encPtsUs += 20_000L // 20 ms
            }
        }
        drainEncoder()
    }

    /** Kodlayıcının hazır çıktılarını boşaltır; sonuncusunu döndürür. */
    private fun drainEncoder(): ByteArray? {
        val info = MediaCodec.BufferInfo()
        var result: ByteArray? = null
        while (true) {
            // İlk çıktı için kısa bekle, sonrakiler için bekleme.
            val timeout = if (result == null) outTimeoutUs else 0L
            // Any negative status, such as try-again-later or format-changed, ends the loop.
            val idx = encoder.dequeueOutputBuffer(info, timeout)
            if (idx < 0) break
            encoder.getOutputBuffer(idx)?.let { buf ->
                if (info.size > 0) {
                    val b = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(b)
                    // When several packets are ready, each one overwrites result, so only the last
                    // is returned and earlier ones are discarded. Empty buffers (size 0) are
                    // released without changing it.
                    result = b
                }
            }
            // Every dequeued index is handed back, with or without data, so the encoder keeps
            // output buffers free for later calls.
            encoder.releaseOutputBuffer(idx, false)
        }
        return result
    }

    override fun decode(data: ByteArray): ShortArray? = synchronized(decLock) {
        // Unlike encode, this waits up to 4 ms for a free input buffer. If none arrives, the
        // packet is skipped and only output that is already pending is drained.
        val inIdx = decoder.dequeueInputBuffer(outTimeoutUs)
        if (inIdx >= 0) {
            decoder.getInputBuffer(inIdx)?.run {
                clear(); put(data)
                decoder.queueInputBuffer(inIdx, 0, data.size, decPtsUs, 0)
                decPtsUs += 20_000L // 20 ms
            }
        }
        // Dekoder paketten sonra birden çok kare verebilir; hepsinin sonuncusunu al.
        val info = MediaCodec.BufferInfo()
        var last: ShortArray? = null
        while (true) {
            val timeout = if (last == null) outTimeoutUs else 0L
            val outIdx = decoder.dequeueOutputBuffer(info, timeout)
            if (outIdx < 0) break
            decoder.getOutputBuffer(outIdx)?.let { buf ->
                if (info.size > 0) {
                    buf.position(info.offset)
                    buf.order(ByteOrder.LITTLE_ENDIAN)
                    // info.size counts bytes, so 320 bytes of output give 160 samples, read from
                    // info.offset as little-endian shorts.
                    val out = ShortArray(info.size / 2)
                    buf.asShortBuffer().get(out)
                    last = out
                }
            }
            decoder.releaseOutputBuffer(outIdx, false)
        }
        last
    }

    override fun release() {
        // Taking each lock waits for a running encode or decode to finish before that codec is
        // stopped. An exception from the encoder is swallowed, so the decoder is still released.
        synchronized(encLock) { runCatching { encoder.stop(); encoder.release() } }
        synchronized(decLock) { runCatching { decoder.stop(); decoder.release() } }
    }

    companion object {
        /** AMR-NB · 8 kHz, 12.2 kbps. */
        fun narrowBand() = AmrCodec(
            VoiceCodec.ID_AMR_NB,
            8000,
            MediaFormat.MIMETYPE_AUDIO_AMR_NB,
            bitRate = 12_200,
        )

        /** AMR-WB · 16 kHz, 15.85 kbps. */
        fun wideBand() = AmrCodec(
            VoiceCodec.ID_AMR_WB,
            16000,
            MediaFormat.MIMETYPE_AUDIO_AMR_WB,
            bitRate = 15_850,
        )

        /** AMR-WB encoder bu cihazda var mı? */
        val wideBandSupported: Boolean by lazy {
            // Computed once per process on first access, and any exception while querying the
            // codec list counts as unsupported. It asks only for an encoder, at the same rate and
            // bit rate that wideBand uses.
            runCatching {
                val fmt = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AMR_WB, 16000, 1,
                ).apply { setInteger(MediaFormat.KEY_BIT_RATE, 15_850) }
                val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                list.findEncoderForFormat(fmt) != null
            }.getOrDefault(false)
        }
    }
}
