/*
 * Runs a half-duplex voice link over a FrameTransport. startTalking opens a capture engine,
 * announces the codec with an AUDIO_START frame, and the capture callback puts encoded frames into
 * a shared batch buffer that goes out as AUDIO_FRAME packets. stopTalking sends the remainder and
 * then AUDIO_END. The other way, a coroutine started in init collects incoming frames, and
 * handleIncoming creates, feeds and releases a playback engine under rxLock. The talking and
 * receiving flags gate both paths, and changes are reported through onStateChanged.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.audio.AudioEngine
import com.cysavik.laserdeck.ptt.audio.VoiceCodec
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bas-konuş (PTT) denetleyicisi.
 *
 *  - Ses yalnızca **tuşa basılı tutulurken** yakalanır ve gönderilir.
 *  - Frame-batch: [FRAMES_PER_PACKET] kodlanmış çerçeve tek pakette
 *    gönderilir.
 *  - Tuş bırakılınca kuyrukta kalan kareler hemen gönderilir, ardından
 *    **DONE** çerçevesi yollanır.
 *
 * Çerçeve türleri: 1 = PING, 2 = PONG, 16 = TX başlangıcı,
 * 17 = ses kareleri, 18 = TX bitişi.
 */
class PttController(
    private val transport: FrameTransport,
    scope: CoroutineScope,
    private val log: (String) -> Unit,
    private val onStateChanged: () -> Unit = {},
) {
    // Shared by every outgoing frame. send masks the value to 16 bits, so numbering wraps: 65536
    // and 0xFFFF gives 0.
    private val seq = AtomicInteger(0)
    // Changed with compareAndSet, so a second press or release does nothing until the opposite
    // call has run.
    private val talking = AtomicBoolean(false)
    // Set only after playback has started, and read by canTalk, so a local press is refused while
    // the remote side is speaking.
    private val receiving = AtomicBoolean(false)
    // release() sonrasında handleIncoming'in yeni AudioEngine açmasını önler
    @Volatile private var released = false

    // Set by startTalking once the engine exists and cleared by stopTalking after capture is
    // stopped and the engine released.
    @Volatile private var txEngine: AudioEngine? = null
    // Replaced or released only while holding rxLock, so an AUDIO_FRAME cannot be played on an
    // engine that another thread is releasing.
    @Volatile private var rxEngine: AudioEngine? = null
    private val rxLock = Any()

    // Frame-batch: kodlanmış kareler toplanıp tek pakette gönderilir.
    private val txBatch = ByteArrayOutputStream()
    // Guarded by locking on txBatch. Counts the frames buffered since the last packet and is reset
    // to 0 each time a packet is built.
    private var txBatchCount = 0

    init {
        // Gelen çerçeveler IO dispatcher üzerinde işlenir.
        scope.launch(Dispatchers.IO) {
            // Frames are handled one at a time in arrival order. An exception is logged and that
            // frame skipped, so collection goes on.
            transport.incoming.collect { frame ->
                runCatching { handleIncoming(frame) }
                    .onFailure { e -> log("RX çerçeve atlandı: ${e.message}") }
            }
        }
    }

    val isTalking: Boolean get() = talking.get()
    val isReceiving: Boolean get() = receiving.get()
    val canTalk: Boolean get() = !receiving.get()

    /** Tuşa basıldı: mikrofonu aç ve dinlemeye başla. */
    fun startTalking() {
        if (!canTalk) return
        // The receiving check above and this compareAndSet are separate steps; only the
        // compareAndSet decides which caller may open the microphone.
        if (!talking.compareAndSet(false, true)) return

        // Codec nesnesi AudioEngine'e verilir
        val codec = VoiceCodec.forId(TX_CODEC_ID)
        // If the constructor throws, the codec is released directly, talking is reset, and the
        // return inside the inline onFailure leaves startTalking.
        runCatching { AudioEngine(codec) }
            .onFailure { e ->
                runCatching { codec.release() }
                talking.set(false)
                log("TX açılamadı (mikrofon meşgul olabilir): ${e.message}")
                onStateChanged()
                return
            }
            .onSuccess { engine ->
                txEngine = engine

                // Codec seçimini karşı tarafa bildir (TX başlangıcı)
                send(
                    LinkProtocol.TYPE_AUDIO_START,
                    byteArrayOf(
                        codec.id.toByte(),
                        (codec.sampleRate and 0xFF).toByte(),
                        ((codec.sampleRate shr 8) and 0xFF).toByte(),
                    ),
                )
                log("TX: konuşma başladı (codec=${codec.id})")

                // Yeni konuşma için batch tampon temizle
                synchronized(txBatch) { txBatch.reset(); txBatchCount = 0 }

                // The batch is cleared before capture starts, so leftover frames from an earlier
                // talk are not put in front of this one.
                runCatching {
                    engine.startCapture { encoded -> queueEncodedFrame(encoded) }
                }.onFailure { e ->
                    log("TX: mikrofon açılamadı: ${e.message}")
                    // talking is still true here, so stopTalking goes ahead: it releases the
                    // engine and sends AUDIO_END to close the START already sent.
                    stopTalking()
                    return
                }
                onStateChanged()
            }
    }

    /** Tuş bırakıldı: yakalamayı durdur, bekleyen sesi bitir. */
    fun stopTalking() {
        if (!talking.compareAndSet(true, false)) return
        // Capture is stopped before flushBatch, so the last packet is built after the engine has
        // been told to stop producing frames.
        txEngine?.let {
            it.stopCapture()
            it.release()
        }
        txEngine = null
        // Kalan kareleri TX bitişinden önce gönder:
        flushBatch()
        send(LinkProtocol.TYPE_AUDIO_END, ByteArray(0))
        log("TX: konuşma bitti")
        onStateChanged()
    }

    private fun queueEncodedFrame(encoded: ByteArray) {
        // Kare uzunluğu tek baytta taşındığından 255 bayttan büyük kareler atlanır.
        if (encoded.size > 0xFF) return
        // Appending and cutting a packet happen under one lock; sending happens outside it. A
        // packet is a count byte followed by a length byte and the bytes of each frame, so four
        // 13-byte frames give 1 + 4×(1+13) = 57 bytes.
        val bs = synchronized(txBatch) {
            txBatch.write(encoded.size)
            txBatch.write(encoded, 0, encoded.size)
            txBatchCount++
            if (txBatchCount >= FRAMES_PER_PACKET) buildBatchLocked() else null
        }
        if (bs != null) send(LinkProtocol.TYPE_AUDIO_FRAME, bs)
    }

    /** Bekleyen kareler varsa paketi çık; çağrı sitesi yalnızca [stopTalking] içindir. */
    private fun flushBatch() {
        val bs = synchronized(txBatch) {
            if (txBatchCount > 0) buildBatchLocked() else null
        }
        if (bs != null) send(LinkProtocol.TYPE_AUDIO_FRAME, bs)
    }

    // Caller must hold the txBatch lock. The count byte comes first, then the buffered bytes; the
    // buffer and count are then cleared for the next packet.
    private fun buildBatchLocked(): ByteArray {
        val data = txBatch.toByteArray()
        val packet = ByteArray(1 + data.size)
        packet[0] = txBatchCount.toByte()
        data.copyInto(packet, 1)
        txBatch.reset()
        txBatchCount = 0
        return packet
    }

    /** Bağlantıdan gelen bir çerçeveyi işler. */
    internal fun handleIncoming(frame: LinkFrame) {
        if (released) return  // release() sonrası AudioEngine açılmasını önle
        when (frame.type) {
            // The PING payload is echoed back unchanged in the PONG.
            LinkProtocol.TYPE_PING -> send(LinkProtocol.TYPE_PONG, frame.payload)
            LinkProtocol.TYPE_PONG -> log("PONG alındı (seq=${frame.seq})")

            LinkProtocol.TYPE_AUDIO_START -> {
                if (frame.payload.isEmpty()) return
                // Only byte 0 is read. The sample rate that startTalking appends low byte first
                // (8000 = 0x1F40 is sent as 0x40, 0x1F) is not used here.
                val codecId = frame.payload[0].toInt() and 0xFF
                // A repeated START replaces the current engine. If codec lookup or playback fails,
                // rxEngine stays null and receiving is not set by this frame.
                synchronized(rxLock) {
                    runCatching {
                        rxEngine?.release()
                        rxEngine = null

                        val engine = AudioEngine(VoiceCodec.forId(codecId))
                        // An engine whose playback does not start is released before the failure
                        // is logged.
                        runCatching { engine.startPlayback() }.onFailure { engine.release() }.getOrThrow()
                        rxEngine = engine
                        receiving.set(true)
                    }.onFailure { e ->
                        log("RX: codec kurulamadı: ${e.message}")
                    }
                }
                if (receiving.get()) {
                    log("RX: karşı taraf konuşuyor (codec=$codecId)")
                    onStateChanged()
                }
            }

            LinkProtocol.TYPE_AUDIO_FRAME -> {
                val p = frame.payload
                if (p.isEmpty()) return
                synchronized(rxLock) {
                    // Frames that arrive with no playback engine, before any START or after END,
                    // are dropped.
                    val engine = rxEngine ?: return
                    val count = p[0].toInt() and 0xFF
                    var pos = 1
                    repeat(count) {
                        // A count or length that runs past the payload ends handleIncoming, but
                        // frames decoded before that point have already been played.
                        if (pos >= p.size) return
                        val len = p[pos].toInt() and 0xFF
                        pos++
                        if (pos + len > p.size) return
                        val encoded = p.copyOfRange(pos, pos + len)
                        engine.playEncoded(encoded)
                        pos += len
                    }
                }
            }

            LinkProtocol.TYPE_AUDIO_END -> {
                synchronized(rxLock) {
                    rxEngine?.release()
                    rxEngine = null
                }
                receiving.set(false)
                log("RX: karşı taraf sustu")
                onStateChanged()
            }
        }
    }

    private fun send(type: Int, payload: ByteArray) {
        // PONG replies and audio frames draw from the same counter, so they share one numbering.
        transport.send(LinkFrame(type, seq.incrementAndGet() and 0xFFFF, payload))
    }

    /** Bağlantı doğrulamak için test çerçevesi yollar. */
    fun sendPing() = send(LinkProtocol.TYPE_PING, ByteArray(0))

    /** Bağlantı koparsa temizle: konuşma veya alım yarım kalmasın. */
    fun onLinkLost() {
        // onStateChanged fires only if receiving was actually true, so a repeated link loss stays
        // quiet.
        stopTalking()
        synchronized(rxLock) {
            rxEngine?.release()
            rxEngine = null
        }
        if (receiving.compareAndSet(true, false)) {
            log("RX: bağlantı koptu, alım sıfırlandı")
            onStateChanged()
        }
    }

    fun release() {
        // Set before cleanup, so frames that enter handleIncoming afterwards return at its first
        // check.
        released = true
        stopTalking()
        synchronized(rxLock) {
            rxEngine?.release()
            rxEngine = null
        }
        receiving.set(false)
    }

    companion object {
        /**
         * Each packet from queueEncodedFrame carries four frames, and the flush at stop sends
         * whatever is still buffered.
         */
        const val FRAMES_PER_PACKET = 4
        val TX_CODEC_ID = VoiceCodec.ID_AMR_NB
    }
}
