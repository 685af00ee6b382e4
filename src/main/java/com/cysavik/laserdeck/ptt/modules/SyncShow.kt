/*
 * Runs a timed light, tone or audio show that starts at the same instant on two linked devices.
 * The initiator picks a start instant LEAD_MS ahead on its own elapsed-realtime clock, sends it
 * with the mode and duration in a 13-byte frame, and then runs the show itself. The receiver
 * converts that instant through ClockSync.remoteToLocal before running the same show. Both paths
 * go through runShow, which first tears down any previous show, so at most one show job, tone
 * generator and media player exist at once. A stop frame, a local stop, or any transport state
 * other than Connected all end in stopLocal, which clears the published state.
 */
package com.cysavik.laserdeck.ptt.modules

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.SystemClock

import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.sync.ClockSync
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SyncShow(
    private val context: Context,
    private val transport: FrameTransport,
    private val clock: ClockSync,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val onFlash: (Boolean) -> Unit = {},
) {

    // The id is the byte sent in the start frame; of() maps an unknown id to BEACON, so a receiver
    // never rejects a start frame because of its mode byte.
    enum class Mode(val id: Int) {
        BEACON(0),
        STROBE(1),
        PULSE(2),
        AUDIO(3);

        companion object {
            fun of(id: Int) = entries.firstOrNull { it.id == id } ?: BEACON
        }
    }

    // startsInMs is computed once, when the show is scheduled, and does not count down; accuracyMs
    // copies the sync accuracy at that same moment.
    data class ShowState(
        val running: Boolean = false,
        val mode: Mode = Mode.BEACON,
        val master: Boolean = false,
        val startsInMs: Long = 0L,
        val accuracyMs: Long = 0L,
    )

    private val _state = MutableStateFlow(ShowState())
    val state: StateFlow<ShowState> = _state

    private val cameraManager = context.getSystemService(CameraManager::class.java)
    // The first camera that reports a flash unit drives the torch; if none does, or the query
    // throws, torchId stays null and setLight only calls onFlash.
    private val torchId: String? = runCatching {
        cameraManager?.cameraIdList?.firstOrNull { id ->
            cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }.getOrNull()

    val hasTorch: Boolean get() = torchId != null

    private var showJob: Job? = null

    // Each device plays its own chosen file, and runAudio reads this field once at show start, so
    // a later change does not affect a show already playing.
    @Volatile
    private var audioUri: Uri? = null

    @Volatile
    private var mediaPlayer: MediaPlayer? = null

    @Volatile
    private var tone: ToneGenerator? = null

    fun setAudio(uri: Uri?) {
        audioUri = uri
    }

    // Both collectors live as long as scope: one routes every incoming frame to handle, the other
    // stops any local show whenever the transport is not Connected.
    init {
        scope.launch(Dispatchers.IO) {
            transport.incoming.collect { f ->
                handle(f)
            }
        }

        scope.launch(Dispatchers.IO) {
            transport.state.collect { s ->
                if (s !is TransportState.Connected) {
                    stopLocal()
                }
            }
        }
    }

    /**
     * Gösteriyi başlat. Başlangıç anı = bu cihazdaki şimdiki an + [LEAD_MS];
     * hedefe aynı mutlak anın saati gönderilip `remoteToLocal` ile kendi yerel
     * anına çevrilir → iki cihaz hizasında başlar.
     */
    fun start(mode: Mode, durationMs: Long = DEFAULT_DURATION_MS): Boolean {
        // Both checks run before anything is sent, so a false return means no frame went out and
        // nothing started locally.
        if (transport.state.value !is TransportState.Connected) return false
        if (!clock.isFresh()) {
            log("Gösteri: saat eşitlemesi henüz hazır değil")
            return false
        }
        // The instant is in this device's own nanosecond clock; for example, now = 10_000_000_000
        // ns gives 11_500_000_000 ns, which the peer translates into its own clock.
        val startRemote = SystemClock.elapsedRealtimeNanos() + LEAD_MS * 1_000_000L
        // Layout: byte 0 is the mode id, bytes 1-8 the start instant, bytes 9-12 the duration in
        // ms, all little-endian.
        val payload = ByteArray(13)
        payload[0] = mode.id.toByte()
        writeLong(payload, 1, startRemote)
        writeInt(payload, 9, durationMs.toInt())
        transport.send(LinkFrame(LinkProtocol.TYPE_SHOW_CUE, 0, payload))
        runShow(mode, startRemote, durationMs, master = true)
        return true
    }

    // The stop frame goes out before the local teardown, so the peer is told even though this side
    // is cleared straight after.
    fun stop() {
        transport.send(LinkFrame(LinkProtocol.TYPE_SHOW_STOP, 0, ByteArray(0)))
        stopLocal()
    }

    private fun handle(f: LinkFrame) {
        when (f.type) {
            LinkProtocol.TYPE_SHOW_CUE -> {
                // Frames shorter than the fixed layout are dropped without logging; bytes past
                // index 12 are ignored.
                if (f.payload.size < 13) return
                val mode = Mode.of(f.payload[0].toInt() and 0xFF)
                val startAt = readLong(f.payload, 1)
                val durationMs = readInt(f.payload, 9).toLong()
                val localStart = clock.remoteToLocal(startAt)
                runShow(mode, localStart, durationMs, master = false)
            }
            LinkProtocol.TYPE_SHOW_STOP -> stopLocal()
        }
    }

    private fun runShow(mode: Mode, startAtLocalNanos: Long, durationMs: Long, master: Boolean) {
        // Tearing down first stops a second start frame or a repeated start() from running two
        // loops that toggle the same torch.
        stopLocal()
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        _state.value = ShowState(
            running = true,
            mode = mode,
            master = master,
            startsInMs = ((startAtLocalNanos - nowNanos) / 1_000_000).coerceAtLeast(0),
            accuracyMs = clock.sync.value.accuracyMs,
        )
        showJob = scope.launch(Dispatchers.Default) {
            when (mode) {
                Mode.AUDIO -> runAudio(startAtLocalNanos, durationMs)
                else -> runRhythm(mode, startAtLocalNanos, durationMs)
            }
        }
    }

    private suspend fun runRhythm(mode: Mode, startAtLocalNanos: Long, durationMs: Long) {
        // The finally block turns the light off whether the loop ends on duration or on
        // cancellation.
        try {
            rhythmLoop(mode, startAtLocalNanos, durationMs)
        } finally {
            setLight(false)
        }
    }

    // The on/off state is recomputed from the clock on every pass, so delays do not add up. For
    // example, STROBE at elapsedMs 300 gives epoch 2 and 300 % 140 = 20 < 60, so the light is on.
    private suspend fun rhythmLoop(mode: Mode, startAtLocalNanos: Long, durationMs: Long) {
        // on/off kalıbı: strobe hızlı, beacon yavaş.
        val onMs: Long
        val periodMs: Long
        when (mode) {
            Mode.STROBE -> { onMs = 60; periodMs = 140 }
            Mode.PULSE -> { onMs = 120; periodMs = 600 }
            else -> { onMs = 140; periodMs = 700 }
        }
        if (mode == Mode.PULSE) {
            // The tone is kept in the field so stopLocal can stop and release it; if creation
            // fails it stays null and beeps are skipped.
            tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
        }
        var lastEpoch = -1L
        var lastOn: Boolean? = null
        while (currentCoroutineContext().isActive) {
            val nowNanos = SystemClock.elapsedRealtimeNanos()
            val elapsedMs = (nowNanos - startAtLocalNanos) / 1_000_000
            // A show whose time has run out is torn down like a stop: the state is cleared and
            // the tone is released.
            if (elapsedMs > durationMs) { stopLocal(); break }

            val epoch = elapsedMs / periodMs
            // Before the start instant elapsedMs is negative and the light stays off.
            val on = elapsedMs >= 0 && elapsedMs % periodMs < onMs
            // The epoch changes once per period, so exactly one beep fires, on the first poll that
            // falls inside the on window.
            if (epoch != lastEpoch && on) {
                if (mode == Mode.PULSE) runCatching { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, onMs.toInt()) }
                lastEpoch = epoch
            }
            // The torch is switched only on a change, not on every 8 ms poll.
            if (on != lastOn) {
                lastOn = on
                setLight(on)
            }
            delay(8)
        }
    }

    private suspend fun runAudio(startAtLocalNanos: Long, durationMs: Long) {
        // Read once into a local, so the whole show uses one file.
        val uri = audioUri
        if (uri == null) {
            log("Gösteri: bu cihazda ses dosyası seçilmedi")
            return
        }
        // prepare() runs synchronously here; any failure in the data source, attributes or prepare
        // yields null.
        val player = runCatching {
            MediaPlayer().apply {
                setDataSource(context, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                prepare()
            }
        }.getOrNull()
        if (player == null) {
            log("Gösteri: ses dosyası açılamadı")
            return
        }
        // Stored before playback so stopLocal can stop and release the player while this coroutine
        // is still running.
        mediaPlayer = player

        // A start instant still ahead is waited for, so playback begins with the peer's.
        delay(((startAtLocalNanos - SystemClock.elapsedRealtimeNanos()) / 1_000_000).coerceAtLeast(0))
        // For example, a start instant 250 ms in the past seeks to 250 ms, so playback lines up
        // with the peer.
        val lateMs = ((SystemClock.elapsedRealtimeNanos() - startAtLocalNanos) / 1_000_000)
            .coerceAtLeast(0)

        runCatching {
            if (lateMs > 0) player.seekTo(lateMs.toInt())
            player.start()
        }

        // The loop also ends once the player stops on its own, such as at the end of the file.
        while (currentCoroutineContext().isActive && player.isPlaying) {
            val elapsedMs = (SystemClock.elapsedRealtimeNanos() - startAtLocalNanos) / 1_000_000
            // Time run out: the player is stopped and released with the rest of the show.
            if (elapsedMs > durationMs) { stopLocal(); break }
            // Periyodik drift düzeltmesi — küçük sapmada seek yapma.
            val target = elapsedMs.toInt()
            val now = runCatching { player.currentPosition }.getOrDefault(target)
            // For example, position 900 against target 1050 differs by 150, more than 120, so it
            // seeks; an 80 ms gap is left alone.
            if (kotlin.math.abs(now - target) > 120) runCatching { player.seekTo(target) }
            delay(500)
        }
    }

    private fun setLight(on: Boolean) {
        // onFlash runs even without a torch, so listeners see every flash edge.
        onFlash(on)
        torchId?.let { id -> runCatching { cameraManager?.setTorchMode(id, on) } }
    }

    private fun stopLocal() {
        // Each release step is wrapped separately, so one failure does not skip the rest, and the
        // state is always reset.
        showJob?.cancel()
        showJob = null
        setLight(false)
        runCatching { tone?.stopTone() }
        runCatching { tone?.release() }
        tone = null
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        _state.value = ShowState()
    }

    fun release() {
        // The init collectors keep running after this call, so a later start frame can still begin
        // a new show.
        stopLocal()
    }

    companion object {
        private const val LEAD_MS = 1500L
        private const val DEFAULT_DURATION_MS = 30_000L
    }

    // Little-endian: 30000 = 0x7530 is written as 0x30, 0x75, 0x00, 0x00.
    private fun writeInt(b: ByteArray, o: Int, v: Int) = repeat(4) { b[o + it] = ((v shr (8 * it)) and 0xFF).toByte() }
    private fun readInt(b: ByteArray, o: Int) = (0 until 4).fold(0) { acc, i -> acc or ((b[o + i].toInt() and 0xFF) shl (8 * i)) }
    private fun writeLong(b: ByteArray, o: Int, v: Long) = repeat(8) { b[o + it] = ((v shr (8 * it)) and 0xFF).toByte() }
    // Each byte is masked with 0xFF before shifting, so sign extension cannot set the higher bits.
    private fun readLong(b: ByteArray, o: Int) = (0 until 8).fold(0L) { acc, i -> acc or ((b[o + i].toLong() and 0xFF) shl (8 * i)) }
}
