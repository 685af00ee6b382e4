/*
 * Runs a two-way voice call over the device's communication audio path. start() switches audio
 * mode and focus, opens the recorder and the track, then starts a capture thread and a playback
 * thread. The capture thread feeds encoded frames out through onEncoded, and enqueue() feeds
 * incoming frames into the bounded jitter queue that the playback thread drains. The running flag
 * gates both loops and enqueue, and the volatile level fields carry values between the threads and
 * onLevels. stop() must run last: it joins the threads, releases everything and restores the
 * previous audio mode and speaker state.
 */
package com.cysavik.laserdeck.ptt.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.util.Arrays
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * Line-call voice engine on the VOICE_COMMUNICATION path: captures from the
 * mic with echo cancelation / noise suppression / auto gain where available,
 * plays through a streaming AudioTrack, takes transient exclusive audio focus
 * and switches the audio mode to MODE_IN_COMMUNICATION for the session.
 *
 *   capture thread  mic -> AEC/NS/AGC -> encode -> onEncoded(bytes)
 *   playback thread <- jitter queue (drop-oldest-if-full) <- enqueue(bytes)
 *
 * When more than [TARGET_FRAMES] frames are queued, decoded frames quieter
 * than [QUIET_LEVEL] are dropped instead of played, keeping the line close
 * to live.
 */
class CallAudioSession(
    context: Context,
    private val codec: VoiceCodec,
    private val onEncoded: (ByteArray) -> Unit,
    private val onLevels: (mic: Float, remote: Float) -> Unit = { _, _ -> },
    private val onFatal: (String) -> Unit = {},
) {

    private val audioManager = context.getSystemService(AudioManager::class.java)
    // Each 16-bit PCM sample takes two bytes, so a 320-sample frame is 640 bytes; the recorder and
    // track buffers are sized in multiples of this.
    private val frameBytes = codec.frameSamples * 2
    // A single flag serves as the start guard, as the loop condition of both threads and as the
    // gate in enqueue.
    private val running = AtomicBoolean(false)
    // Holds encoded frames between the network side and the playback thread; when it is full,
    // enqueue evicts the oldest frame instead of refusing the new one.
    private val jitter = LinkedBlockingQueue<ByteArray>(JITTER_CAPACITY)

    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null
    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    private var focusRequest: AudioFocusRequest? = null
    // Written by the capture and playback threads and read together in onLevels, so they are
    // volatile rather than locked.
    @Volatile private var micLevel = 0f
    @Volatile private var remoteLevel = 0f
    // True while the playback thread is concealing a gap; it keeps concealment going across ticks
    // even after remoteLevel drops.
    @Volatile private var plcActive = false
    // Read once per frame on the capture thread; muting zeroes the samples but still encodes them,
    // so outgoing frames keep their steady rate.
    @Volatile var muted: Boolean = false

    data class Effects(
        val echoCancel: Boolean = false,
        val noiseSuppress: Boolean = false,
        val autoGain: Boolean = false,
    )

    // Set once by attachEffects during start and read from other threads afterwards.
    @Volatile var effectsReport = Effects()
        private set

    /** Which audio source is really in use after fallback. */
    @Volatile var sourceName: String = "?"
        private set

    // Echo cancellation is reported only when the VOICE_COMMUNICATION source opened, even if the
    // effect itself attached.
    val echoCancelActive: Boolean get() = effectsReport.echoCancel

    // Captured by enterCommunicationMode and written back by leaveCommunicationMode.
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    // True only when the first recorder attempt, on the VOICE_COMMUNICATION source, succeeded.
    private var voiceSource = false

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while running returns at once.
        if (!running.compareAndSet(false, true)) return
        try {
            enterCommunicationMode()
            openRecorder()
            openTrack()
            startThreads()
        } catch (t: Throwable) {
            running.set(false)
            stop()
            throw t
        }
    }

    @SuppressLint("PrivateApi")
    private fun enterCommunicationMode() {
        val am = audioManager ?: return
        // Saved before anything changes so that stop() can restore the user's state.
        previousMode = am.mode
        previousSpeaker = am.isSpeakerphoneOn
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener { change ->
                // Another app (e.g. an actual phone call) took focus.
                if (change == AudioManager.AUDIOFOCUS_LOSS ||
                    change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Reports the loss through onFatal only; the session keeps running until the
                    // caller stops it.
                    onFatal("ses odagi kaybedildi (telefon gorusmesi olabilir)")
                }
            }
            .build()
        // The result is not checked; the request is stored either way so leaveCommunicationMode
        // can abandon it.
        runCatching { am.requestAudioFocus(req) }
        focusRequest = req
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
    }

    // Each step is wrapped separately, so one failing call does not skip restoring the mode and
    // speaker.
    private fun leaveCommunicationMode() {
        val am = audioManager ?: return
        focusRequest?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focusRequest = null
        // Removes any route chosen through setCommunicationDevice on API 31+.
        runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice() }
        runCatching { @Suppress("DEPRECATION") am.isSpeakerphoneOn = previousSpeaker }
        runCatching { am.mode = previousMode }
    }

    /**
     * Put the call on the loudspeaker, or back to the earpiece.
     *
     * On API 31+ this routes onto the matching device from
     * availableCommunicationDevices, and clears the route when no such
     * device exists; older versions use setSpeakerphoneOn().
     */
    @SuppressLint("PrivateApi", "MissingPermission")
    fun setSpeakerphone(on: Boolean) {
        val am = audioManager ?: return
        // Any exception is swallowed, and the caller gets no indication of whether the route
        // changed.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val wantType = if (on)
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val target = am.availableCommunicationDevices
                    .firstOrNull { it.type == wantType }
                if (target != null) am.setCommunicationDevice(target)
                else am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openRecorder() {
        val min = AudioRecord.getMinBufferSize(
            codec.sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // Tries VOICE_COMMUNICATION first and falls back to MIC.
        var rec = tryRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION, min)
        voiceSource = rec != null
        if (rec == null) rec = tryRecorder(MediaRecorder.AudioSource.MIC, min)
        // error() throws IllegalStateException, which start() catches to clean up.
        if (rec == null) error("mikrofon a\u00e7\u0131lamad\u0131 (ba\u015fka uygulama kullan\u0131yor olabilir)")
        sourceName = if (voiceSource) "VOICE_COMMUNICATION" else "MIC"
        record = rec
        // Effects are bound to the recorder's session id before recording begins.
        attachEffects(rec.audioSessionId)
        rec.startRecording()
    }

    // Asks for at least eight frames of buffer; with 640-byte frames that is 5120 bytes unless the
    // platform minimum is larger. A recorder that throws or fails to initialize yields null, and
    // an uninitialized one is released first.
    private fun tryRecorder(source: Int, min: Int): AudioRecord? =
        runCatching {
            @Suppress("MissingPermission")
            AudioRecord(source, codec.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, frameBytes * 8))
                .let { if (it.state != AudioRecord.STATE_INITIALIZED) { it.release(); null } else it }
        }.getOrNull()

    // Each effect is optional: unavailable, null from create, or a thrown exception all leave it
    // off.
    private fun attachEffects(sessionId: Int) {
        var aecOn = false
        if (AcousticEchoCanceler.isAvailable()) {
            aec = runCatching { AcousticEchoCanceler.create(sessionId)?.apply { setEnabled(true) } }
                .getOrNull()
            aecOn = aec != null
        }
        var nsOn = false
        if (NoiseSuppressor.isAvailable()) {
            ns = runCatching { NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) } }.getOrNull()
            nsOn = ns != null
        }
        var agcOn = false
        if (AutomaticGainControl.isAvailable()) {
            agc = runCatching { AutomaticGainControl.create(sessionId)?.apply { setEnabled(true) } }.getOrNull()
            agcOn = agc != null
        }
        // Echo cancellation counts only together with the voice source, matching echoCancelActive.
        effectsReport = Effects(aecOn && voiceSource, nsOn, agcOn)
    }

    private fun openTrack() {
        val min = AudioTrack.getMinBufferSize(codec.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(codec.sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(min, frameBytes * 3))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        // Playback starts with an empty buffer, and the playback thread then streams frames into
        // it.
        t.play()
    }

    private fun startThreads() {
        // Unreachable in practice after a successful openRecorder, which throws rather than
        // leaving record null.
        val rec = record ?: return
        val capture = Thread(capture@{
            // One buffer is reused for every frame, and onEncoded receives only the codec's
            // output.
            val pcm = ShortArray(codec.frameSamples)
            var n = 0
            var failures = 0
            while (running.get()) {
                runCatching {
                    var filled = 0
                    // A short read keeps filling the same frame; a read of zero abandons it, and a
                    // partial frame is never encoded. An error code counts as a fault.
                    while (filled < pcm.size && running.get()) {
                        val r = rec.read(pcm, filled, pcm.size - filled)
                        if (r < 0) error("mikrofon okuma hatası: $r")
                        // A read of zero ends filling, and the incomplete frame is discarded by
                        // the check below.
                        if (r <= 0) break
                        filled += r
                    }
                    if (filled == pcm.size) {
                        if (muted) Arrays.fill(pcm, 0.toShort())
                        micLevel = if (muted) 0f else rms(pcm)
                        codec.encode(pcm)?.let(onEncoded)
                        // Callbacks run on the capture thread, every fifth full frame with
                        // LEVEL_EVERY = 5.
                        if (++n % LEVEL_EVERY == 0) onLevels(micLevel, remoteLevel)
                        failures = 0
                    }
                }.onFailure {
                    // Survive a burst of faults, report a sustained one.
                    if (++failures > MAX_FAULTS) {
                        if (running.get()) onFatal("mikrofon yolu durdu")
                        return@capture
                    }
                }
            }
        }, "call-capture")
        capture.start()
        captureThread = capture
        // Packet-loss concealment fills gaps in the remote feed while a
        // stream is active; idle silence leaves the speaker untouched.
        val plc = PacketLossConcealer(codec.sampleRate, codec.frameSamples)
        val playback = Thread(playback@{
            var failures = 0
            var gapTicks = 0
            while (running.get()) {
                runCatching {
                    // Each 60 ms poll timeout is one tick of the gap logic below.
                    val bytes = jitter.poll(60, TimeUnit.MILLISECONDS)
                    if (bytes == null) {
                        // No frame this tick. Either conceal a real loss
                        // (we were mid-stream and ~60ms went missing) or
                        // leave the speaker untouched in idle silence. A gap
                        // longer than MAX_GAP_TICKS ticks is the line gone idle.
                        if ((remoteLevel > 0f || plcActive) && ++gapTicks <= MAX_GAP_TICKS) {
                            plcActive = true
                            val out = plc.conceal()
                            // The concealed output's level is reported at half its RMS.
                            remoteLevel = rms(out) * 0.5f
                            track?.write(out, 0, out.size)
                        } else {
                            plcActive = false
                            remoteLevel = 0f
                        }
                        return@runCatching
                    }
                    plcActive = false
                    gapTicks = 0
                    // A frame the codec cannot decode is skipped without counting as a fault.
                    val pcm = codec.decode(bytes) ?: return@runCatching
                    remoteLevel = rms(pcm)
                    // Example: with six or more frames still queued, a decoded frame whose level
                    // is under 0.02 is dropped rather than played.
                    val backedUp = jitter.size > TARGET_FRAMES
                    if (backedUp && remoteLevel < QUIET_LEVEL) {
                        // Draining a stale backlog during a pause: drop to
                        // keep the line close to live.
                        plc.onFrame(pcm)
                        return@runCatching
                    }
                    plc.onFrame(pcm)
                    track?.write(pcm, 0, pcm.size)
                    failures = 0
                }.onFailure {
                    if (++failures > MAX_FAULTS) {
                        if (running.get()) onFatal("ses calma yolu durdu")
                        return@playback
                    }
                }
            }
        }, "call-playback")
        playback.start()
        playbackThread = playback
    }

    // Called from the network side; frames arriving before start or after stop are ignored.
    fun enqueue(encoded: ByteArray) {
        if (!running.get()) return
        // When the queue is full, the oldest frame is removed and the offer retried once; with 30
        // queued, the newest replaces the oldest.
        if (!jitter.offer(encoded)) {
            jitter.poll()
            jitter.offer(encoded)
        }
    }

    // The RMS is divided by 8000 and clamped to 0..1; a constant amplitude of 4000 gives 0.5, and
    // 16000 gives 2, clamped to 1.
    private fun rms(pcm: ShortArray): Float {
        if (pcm.isEmpty()) return 0f
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        return (sqrt(sum / pcm.size) / 8000.0).coerceIn(0.0, 1.0).toFloat()
    }

    // Clearing the flag first lets both loops exit; each thread gets up to one second to finish
    // before effects, recorder and track are released. Effects go before the recorder they are
    // bound to, and the audio mode is restored after playback stops.
    fun stop() {
        running.set(false)
        captureThread?.let { runCatching { it.join(1000) } }; captureThread = null
        playbackThread?.let { runCatching { it.join(1000) } }; playbackThread = null
        listOf(aec, ns, agc).forEach { runCatching { it?.release() } }
        aec = null; ns = null; agc = null
        record?.let { runCatching { it.stop() }; runCatching { it.release() } }
        record = null
        track?.let { runCatching { it.stop() }; runCatching { it.release() } }
        track = null
        jitter.clear()
        leaveCommunicationMode()
        runCatching { codec.release() }
    }

    // Counts are in frames or poll ticks, and QUIET_LEVEL is on the same 0..1 scale that rms
    // returns.
    companion object {
        private const val JITTER_CAPACITY = 30
        private const val TARGET_FRAMES = 5
        private const val LEVEL_EVERY = 5
        private const val QUIET_LEVEL = 0.02f
        private const val MAX_FAULTS = 25
        private const val MAX_GAP_TICKS = 10
    }
}
