package com.cysavik.laserdeck.ptt.sync

import android.os.SystemClock

import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Link üzerinden karşı cihazın saatini (SystemClock.elapsedRealtimeNanos) ölçer.
 *
 * PROTOKOL
 *   CLOCK_PING  payload: [t1 u64 LE]            — t1 = gönderenin yerel anı
 *   CLOCK_PONG  payload: [t1 u64 LE][t2 u64 LE] — t1 aynen geri, t2 = yanıtlayanın anı
 *
 * PONG t3 anında gelince: rtt = t3 − t1, ofset = t2 − (t1 + rtt/2)
 * (karşı saat − yerel saat). Son [FRESH_MS] içindeki örneklerden en kısa gidiş-dönüşlü
 * olanı tahmin olarak tutulur; doğruluk = rtt/2 (ms, yukarı yuvarlanır, en az 1).
 *
 * Bağlanınca hızlı bir ping dizisi, sonra [PERIOD_MS]'de bir ping. Link düşünce tahmin silinir.
 */
class ClockSync(
    private val transport: FrameTransport,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    /**
     * offsetNs: karşı saat − yerel saat. atMs: son ölçümün yerel anı (ms, elapsedRealtime).
     * valid false iken diğer alanların anlamı yoktur.
     */
    data class Sync(
        val offsetNs: Long = 0,
        val rttNs: Long = 0,
        val accuracyMs: Long = 0,
        val atMs: Long = 0,
        val valid: Boolean = false,
    )

    companion object {
        private const val BURST_COUNT = 5
        private const val BURST_GAP_MS = 200L
        private const val PERIOD_MS = 5_000L
        private const val FRESH_MS = 30_000L
    }

    private class Sample(val offsetNs: Long, val rttNs: Long, val atMs: Long)

    private val _sync = MutableStateFlow(Sync())
    val sync: StateFlow<Sync> = _sync

    private val lock = Any()
    private val samples = ArrayDeque<Sample>()

    init {
        scope.launch(Dispatchers.IO) {
            transport.incoming.collect { handle(it) }
        }
        // collectLatest: durum değişince önceki ping döngüsü iptal edilir.
        scope.launch(Dispatchers.IO) {
            transport.state.collectLatest { st ->
                clear()
                if (st is TransportState.Connected) pingLoop()
            }
        }
    }

    /** Son [FRESH_MS] içinde geçerli bir ölçüm var mı? */
    fun isFresh(): Boolean {
        val s = _sync.value
        return s.valid && nowMs() - s.atMs <= FRESH_MS
    }

    /** Karşı cihazın saatindeki bir anı (ns) bu cihazın saatine çevirir. */
    fun remoteToLocal(remoteNanos: Long): Long = remoteNanos - _sync.value.offsetNs

    private suspend fun pingLoop() {
        repeat(BURST_COUNT) {
            sendPing()
            delay(BURST_GAP_MS)
        }
        while (true) {
            delay(PERIOD_MS)
            sendPing()
        }
    }

    private fun sendPing() {
        val payload = ByteArray(8)
        writeLong(payload, 0, SystemClock.elapsedRealtimeNanos())
        transport.send(LinkFrame(LinkProtocol.TYPE_CLOCK_PING, 0, payload))
    }

    private fun handle(f: LinkFrame) {
        when (f.type) {
            LinkProtocol.TYPE_CLOCK_PING -> {
                if (f.payload.size < 8) return
                val payload = ByteArray(16)
                f.payload.copyInto(payload, 0, 0, 8)
                writeLong(payload, 8, SystemClock.elapsedRealtimeNanos())
                transport.send(LinkFrame(LinkProtocol.TYPE_CLOCK_PONG, 0, payload))
            }
            LinkProtocol.TYPE_CLOCK_PONG -> {
                if (f.payload.size < 16) return
                val t3 = SystemClock.elapsedRealtimeNanos()
                val t1 = readLong(f.payload, 0)
                val t2 = readLong(f.payload, 8)
                val rtt = t3 - t1
                if (rtt < 0) return
                // Link düştükten sonra gelen geç bir PONG tahmini geri getirmesin.
                if (transport.state.value !is TransportState.Connected) return
                addSample(Sample(offsetNs = t2 - t1 - rtt / 2, rttNs = rtt, atMs = t3 / 1_000_000))
            }
        }
    }

    private fun addSample(sample: Sample) {
        val wasValid: Boolean
        val next: Sync
        synchronized(lock) {
            samples.addLast(sample)
            while (samples.isNotEmpty() && sample.atMs - samples.first().atMs > FRESH_MS) samples.removeFirst()
            val best = samples.minBy { it.rttNs }
            // Örn. rtt 9 ms → yarısı 4.5 ms → ±5 ms.
            val accuracy = ((best.rttNs / 2 + 999_999) / 1_000_000).coerceAtLeast(1)
            next = Sync(best.offsetNs, best.rttNs, accuracy, sample.atMs, valid = true)
            wasValid = _sync.value.valid
            _sync.value = next
        }
        if (!wasValid) log("Saat eşitlendi: ±${next.accuracyMs} ms")
    }

    private fun clear() {
        synchronized(lock) {
            samples.clear()
            _sync.value = Sync()
        }
    }

    private fun nowMs() = SystemClock.elapsedRealtimeNanos() / 1_000_000

    private fun writeLong(b: ByteArray, o: Int, v: Long) = repeat(8) { b[o + it] = ((v shr (8 * it)) and 0xFF).toByte() }
    private fun readLong(b: ByteArray, o: Int) = (0 until 8).fold(0L) { acc, i -> acc or ((b[o + i].toLong() and 0xFF) shl (8 * i)) }
}
