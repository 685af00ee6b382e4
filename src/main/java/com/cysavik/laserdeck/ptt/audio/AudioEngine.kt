/*
 * Connects one VoiceCodec to the microphone and speaker, both at the codec's sample rate in mono
 * 16-bit PCM. Capture runs on its own thread: it reads exactly one codec frame at a time from an
 * AudioRecord, encodes it and passes each non-null packet to the caller's callback on that thread.
 * Playback is driven by the caller: each playEncoded call decodes one packet and writes the
 * samples to a streaming AudioTrack. release stops capture and playback first and only then frees
 * the codec.
 */
package com.cysavik.laserdeck.ptt.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ses yakalama + çalma köprüsü; kodeğin kendi sample rate'inde hem yakalar hem
 * çalar. Yakalayıcı, kodeğin [VoiceCodec.frameSamples] büyüklüğündeki kareyi
 * doldurup enkoderden geçirir; çalma tarafı gelen kareyi dekode edip hoparlöre
 * yazar.
 */
class AudioEngine(private val codec: VoiceCodec) {

    /**
     * For AMR-NB's 160-sample frame this is 320 bytes, and it sizes both the record and play
     * buffers below.
     */
    private val frameBytes = codec.frameSamples * 2 // PCM16 = 2 bayt / örnek (mono)

    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null
    private val capturing = AtomicBoolean(false)

    fun startCapture(onEncoded: (ByteArray) -> Unit) {
        // Only the first caller proceeds. A second call while capturing returns without opening
        // another recorder.
        if (!capturing.compareAndSet(false, true)) return
        val minBuf = AudioRecord.getMinBufferSize(
            codec.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Önce `VOICE_COMMUNICATION`; açılamazsa çıplak `MIC`'e düşülür.
        val rec = openRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION, minBuf)
            ?: openRecorder(MediaRecorder.AudioSource.MIC, minBuf)
            ?: run {
                // The flag is reset before throwing so that a later startCapture can try again.
                capturing.set(false)
                throw IllegalStateException("mikrofon açılamadı (başka uygulama kullanıyor olabilir)")
            }
        record = rec
        rec.startRecording()
        captureThread = Thread({
            try {
                val pcm = ShortArray(codec.frameSamples)
                // The inner loop keeps reading until a whole frame is filled, because read may
                // return fewer samples than requested.
                while (capturing.get()) {
                    var off = 0
                    while (off < pcm.size && capturing.get()) {
                        val n = rec.read(pcm, off, pcm.size - off)
                        // Zero abandons the partial frame; a negative error code ends capture.
                        if (n < 0) error("mikrofon okuma hatası: $n")
                        if (n <= 0) break
                        off += n
                    }
                    // The continue also runs when capturing was cleared mid-frame, so a
                    // half-filled frame is never encoded and the outer condition then ends the
                    // thread.
                    if (off != pcm.size) continue
                    // The callback runs on the audio-capture thread, and no samples are read while
                    // it runs.
                    codec.encode(pcm)?.let(onEncoded)
                }
            } catch (_: Throwable) {
                // The flag is cleared so that a later startCapture can open capture again.
                capturing.set(false)
            }
        }, "audio-capture").apply { start() }
    }

    /**
     * Returns a recorder only if it reached STATE_INITIALIZED. An uninitialized one is released at
     * once and a constructor exception becomes null, which lets startCapture fall back to the next
     * source. The buffer holds at least eight frames, which is 2 560 bytes for AMR-NB.
     */
    private fun openRecorder(source: Int, minBuf: Int): AudioRecord? = try {
        val rec = AudioRecord(
            source, codec.sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, frameBytes * 8),
        )
        if (rec.state == AudioRecord.STATE_INITIALIZED) {
            rec
        } else {
            rec.release()
            null
        }
    } catch (_: Throwable) {
        null
    }

    fun stopCapture() {
        capturing.set(false)
        // The capture thread is joined before the recorder is released, so it never reads from a
        // released AudioRecord.
        captureThread?.join()
        captureThread = null
        record?.apply { runCatching { stop() }; release() }
        record = null
    }

    fun startPlayback() {
        // Calling again while a track exists does nothing.
        if (track != null) return
        val minBuf = AudioTrack.getMinBufferSize(
            codec.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer holds at least 25 frames, which is 8 000 bytes or 500 ms for AMR-NB. play is
        // started immediately so that samples written by playEncoded are heard at once.
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(codec.sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBuf, frameBytes * 25))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { play() }
    }

    /** Kodlanmış bir kareyi çözüp hoparlöre yazar (çalma başlamadıysa yok sayılır). */
    fun playEncoded(data: ByteArray) {
        val tr = track ?: return
        val decoded = codec.decode(data) ?: return
        // In stream mode this write blocks until all samples are queued, so the caller's thread
        // waits while the track buffer is full.
        tr.write(decoded, 0, decoded.size)
    }

    fun stopPlayback() {
        track?.apply { runCatching { stop() }; release() }
        track = null
    }

    fun release() {
        // Capture is stopped and joined before codec.release, so the capture thread cannot call
        // encode on a released codec.
        stopCapture()
        stopPlayback()
        codec.release()
    }
}
