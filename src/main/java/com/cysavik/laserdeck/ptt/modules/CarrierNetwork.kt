/*
 * Keeps a bounded bag of short text messages on disk and swaps them with a neighbour over a frame
 * link, one hop per contact. When the transport reports Connected, the local IDs are sent after a
 * short pause. The neighbour answers with the IDs it lacks, and each of those messages goes back
 * in its own frame. All reads and writes of the shared map happen under one lock. After each
 * change, a newest-first copy is published to a flow and written to a JSON-lines file on a single
 * background thread.
 */
package com.cysavik.laserdeck.ptt.modules

import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.File
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Taşıyıcı Ağ.
 *
 * Mesajlar çantada saklanır; bir komşu bağlandığında kimlik (ID) listeleri
 * değiş-tokuş edilir ve eksik olan çantalar karşı tarafa iletilir.
 *
 * Protokol (hepsi transport üzerinden, frame tipi aşağıda):
 *   100 INDEX  — "bende şu ID'ler var"            payload: [u16 adet][u32 id x adet]
 *   101 WANT   — "bunlardan eksiklerimi ver"       payload: [u16 adet][u32 id x adet]
 *   102 PARCEL — "işte istediğin çanta"            payload: [u32 id][u8 ttl][u8 hop][u64 ts][u16 len][utf8]
 *
 * Alınan her çantanın TTL'i bir düşürülür; TTL'i bitmiş çantalar artık iletilmez.
 */
class CarrierNetwork(
    private val transport: FrameTransport,
    baseDir: File,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    // mine is true only for messages created through post; every decoded parcel is stored with
    // mine false.
    data class Parcel(
        val id: Int,
        val text: String,
        val createdAt: Long,
        val ttl: Int,          // kalan sıçrama hakkı
        val hops: Int,         // kaç sıçrama geçti (bilgi)
        val mine: Boolean,
    )

    // Messages expire 24 hours after createdAt, at most 200 are kept, and the index waits 1.2 s
    // after a connection.
    companion object {
        const val DEFAULT_TTL = 6
        private const val EXPIRY_MS = 24 * 60 * 60_000L
        private const val MAX_ITEMS = 200
        private const val SYNC_DELAY_MS = 1_200L
    }

    // The file holds one JSON object per line, with keys id, text, ts, ttl, hops and mine.
    private val file = File(baseDir, "tasiyici.jsonl")
    private val lock = Any()
    // Insertion order matters here: trim evicts from the front, so the earliest-added entry goes
    // first, not the one with the oldest createdAt.
    private val bag = LinkedHashMap<Int, Parcel>()
    private val _items = MutableStateFlow<List<Parcel>>(emptyList())
    val items: StateFlow<List<Parcel>> = _items

    // Counts PARCEL frames handed to transport.send, whether or not delivery succeeded.
    private val _forwarded = MutableStateFlow(0)
    val forwarded: StateFlow<Int> = _forwarded

    // Kayıtlar tek bir arka plan iş parçacığında sırayla yazılır.
    private val saveExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "carrier-save").apply { isDaemon = true } }

    // load runs before the collectors start, so the first index after a connection already lists
    // the stored messages.
    init {
        load()
        // Gelen frame'leri işle.
        scope.launch(Dispatchers.IO) { transport.incoming.collect { handle(it) } }
        // Bağlantı kurulunca karşı tarafa çantalarımı öner.
        scope.launch(Dispatchers.IO) {
            // This runs on each emission that is Connected, so every reconnect triggers a fresh
            // index.
            transport.state.collect { st ->
                if (st is TransportState.Connected) {
                    delay(SYNC_DELAY_MS)
                    sendIndex()
                }
            }
        }
    }

    /** Kendi mesajını çantaya koy; menzile girdiğinde karşı taşıyıcı alır. */
    fun post(text: String, ttl: Int = DEFAULT_TTL): Boolean {
        val t = text.trim()
        // The length limit counts UTF-16 chars after trimming: a 500-char text is accepted and a
        // 501-char one is rejected.
        if (t.isEmpty() || t.length > 500) return false
        // ttl is clamped, e.g. 0 becomes 1 and 50 becomes 20; a random ID that collides with an
        // existing key replaces that entry.
        val parcel = Parcel(id = Random.nextInt(), text = t, createdAt = System.currentTimeMillis(), ttl = ttl.coerceIn(1, 20), hops = 0, mine = true)
        synchronized(lock) { bag[parcel.id] = parcel; trim() }
        publish()
        persist()
        // Zaten bağlıysa hızlı ilet: karşı tarafa indeksi hemen duyur.
        if (transport.state.value is TransportState.Connected) sendIndex()
        return true
    }

    fun drop(id: Int) { synchronized(lock) { bag.remove(id) }; publish(); persist() }
    // Ses oturumu sürerken indeks gönderilmez.
    @Volatile
    private var audioActive = false

    // This gates only sendIndex; WANT and PARCEL replies still go out during audio, and turning it
    // off sends nothing by itself.
    fun setAudioActive(active: Boolean) {
        audioActive = active
    }
    fun clear() { synchronized(lock) { bag.clear() }; publish(); persist() }

    /** Bende şu çantaların ID'leri var → komşu eksiğini istesin. */
    private fun sendIndex() {
        if (audioActive) return
        val ids = synchronized(lock) { bag.keys.toList() }
        // The count is stored as a little-endian u16. For example, 3 IDs give a 14-byte payload
        // starting 03 00.
        val out = ByteArray(2 + ids.size * 4)
        out[0] = (ids.size and 0xFF).toByte(); out[1] = ((ids.size ushr 8) and 0xFF).toByte()
        ids.forEachIndexed { i, id -> writeInt(out, 2 + i * 4, id) }
        transport.send(LinkFrame(LinkProtocol.TYPE_CARRY_INDEX, 0, out))
    }

    private fun handle(frame: LinkFrame) {
        when (frame.type) {
            LinkProtocol.TYPE_CARRY_INDEX -> {
                // Komşu elindekileri söylüyor; ben hangilerini istiyorum (yoksa)?
                val theirs = readIds(frame.payload) ?: return
                // Any ID missing from the bag is requested, including ones dropped or expired here
                // earlier, so they can come back.
                val want = synchronized(lock) { theirs.filter { it !in bag } }
                if (want.isEmpty()) return
                val out = ByteArray(2 + want.size * 4)
                out[0] = (want.size and 0xFF).toByte(); out[1] = ((want.size ushr 8) and 0xFF).toByte()
                want.forEachIndexed { i, id -> writeInt(out, 2 + i * 4, id) }
                transport.send(LinkFrame(LinkProtocol.TYPE_CARRY_WANT, 0, out))
            }
            LinkProtocol.TYPE_CARRY_WANT -> {
                // Komşunun istediği, TTL'i bitmemiş çantaları gönder.
                val ids = readIds(frame.payload) ?: return
                // Parcels with ttl 0 stay stored but are never sent. A post with ttl 6 arrives
                // with 5 at the first hop, and the sixth receiver stores 0 and forwards no
                // further.
                val parcels = synchronized(lock) { ids.mapNotNull { bag[it] }.filter { it.ttl > 0 } }
                // Sending runs in its own coroutine, so the incoming collector is not held up
                // while the parcels go out.
                scope.launch(Dispatchers.IO) {
                    parcels.forEach {
                        transport.send(LinkFrame(LinkProtocol.TYPE_CARRY_ITEM, 0, encode(it)))
                        _forwarded.update { it + 1 }
                    }
                }
            }
            LinkProtocol.TYPE_CARRY_ITEM -> {
                val p = decode(frame.payload) ?: return
                var got = false
                synchronized(lock) {
                    // A duplicate ID is ignored entirely, so a parcel is counted as a hop only on
                    // its first arrival here.
                    if (!bag.containsKey(p.id)) { bag[p.id] = p.copy(ttl = p.ttl - 1, hops = p.hops + 1, mine = false); trim(); got = true }
                }
                if (!got) return
                publish(); persist()
                log("Taşıyıcı: yeni mesaj alındı (${p.hops + 1}. sıçrama)")
            }
        }
    }

    // A bad line is skipped on its own; a failure to read the file yields an empty bag; expired
    // entries are left out.
    private fun load() {
        val loaded = runCatching {
            if (!file.exists()) emptyList() else file.readLines().mapNotNull { line ->
                if (line.isBlank()) null
                else runCatching { val o = JSONObject(line); Parcel(id = o.getInt("id"), text = o.getString("text"), createdAt = o.getLong("ts"), ttl = o.getInt("ttl"), hops = o.getInt("hops"), mine = o.getBoolean("mine")) }.getOrNull()
            }
        }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        synchronized(lock) { loaded.filter { now - it.createdAt < EXPIRY_MS }.forEach { bag[it.id] = it } }
        publish()
    }

    private fun persist() {
        // The snapshot is taken at call time, and the single-thread executor writes in call order,
        // so the latest call's state ends up in the file.
        val snapshot = synchronized(lock) { bag.values.toList() }
        runCatching {
            saveExecutor.execute {
                runCatching {
                    file.parentFile?.mkdirs()
                    // The temporary file is renamed over the target; if the rename fails, the text
                    // is written straight to the file and the temporary file is removed.
                    val tmp = File(file.parentFile, file.name + "." + Thread.currentThread().id + ".tmp")
                    val text = snapshot.joinToString("") { p -> JSONObject().put("id", p.id).put("text", p.text).put("ts", p.createdAt).put("ttl", p.ttl).put("hops", p.hops).put("mine", p.mine).toString() + "\n" }
                    tmp.writeText(text)
                    if (!tmp.renameTo(file)) {
                        file.writeText(text)
                        tmp.delete()
                    }
                }
            }
        }
    }

    // Callers hold lock. Expired entries go first, then the front keys until 200 remain, e.g. 201
    // entries lose one.
    private fun trim() {
        val now = System.currentTimeMillis()
        // Süresi dolanı ayıkla; sınır aşılırsa en eski eklenenleri at.
        bag.entries.removeAll { now - it.value.createdAt >= EXPIRY_MS }
        while (bag.size > MAX_ITEMS) bag.keys.firstOrNull()?.let { bag.remove(it) } ?: break
    }

    // createdAt comes from the original sender, so the order reflects when a message was written,
    // not when it was received.
    private fun publish() { _items.value = synchronized(lock) { bag.values.sortedByDescending { it.createdAt } } }

    // ---- kodlama ----
    private fun encode(p: Parcel): ByteArray {
        val text = p.text.toByteArray(Charsets.UTF_8)
        // The header is 16 bytes, so the text "hi" gives an 18-byte payload; ttl and hops are
        // truncated to one byte each.
        val out = ByteArray(4 + 1 + 1 + 8 + 2 + text.size)
        writeInt(out, 0, p.id); out[4] = p.ttl.toByte(); out[5] = p.hops.toByte(); writeLong(out, 6, p.createdAt)
        out[14] = (text.size and 0xFF).toByte(); out[15] = ((text.size ushr 8) and 0xFF).toByte()
        System.arraycopy(text, 0, out, 16, text.size); return out
    }
    private fun decode(src: ByteArray): Parcel? {
        if (src.size < 16) return null
        // ttl and hops are read as unsigned, so the byte FF is 255.
        val id = readInt(src, 0); val ttl = src[4].toInt() and 0xFF; val hops = src[5].toInt() and 0xFF
        val ts = readLong(src, 6); val len = (src[14].toInt() and 0xFF) or ((src[15].toInt() and 0xFF) shl 8)
        // A payload that is too short for its stated length, or that has empty text, is rejected.
        if (src.size < 16 + len || len == 0) return null
        // ttl is clamped to 0..6, so a received value of 20 is stored as 19 after the decrement.
        return Parcel(id = id, text = String(src, 16, len, Charsets.UTF_8), createdAt = ts, ttl = ttl.coerceIn(0, DEFAULT_TTL), hops = hops, mine = false)
    }
    // n IDs need 2 + 4n bytes, e.g. n = 2 needs 10; a shorter payload gives null.
    private fun readIds(src: ByteArray): List<Int>? {
        if (src.size < 2) return null
        val n = (src[0].toInt() and 0xFF) or ((src[1].toInt() and 0xFF) shl 8)
        if (src.size < 2 + n * 4) return null
        return (0 until n).map { readInt(src, 2 + it * 4) }
    }
    // Little-endian byte order: 0x01020304 is written as 04 03 02 01.
    private fun writeInt(dst: ByteArray, off: Int, v: Int) { for (i in 0..3) dst[off + i] = ((v ushr (i * 8)) and 0xFF).toByte() }
    private fun readInt(src: ByteArray, off: Int): Int { var v = 0; for (i in 0..3) v = v or ((src[off + i].toInt() and 0xFF) shl (i * 8)); return v }
    private fun writeLong(dst: ByteArray, off: Int, v: Long) { for (i in 0..7) dst[off + i] = ((v ushr (i * 8)) and 0xFF).toByte() }
    private fun readLong(src: ByteArray, off: Int): Long { var v = 0L; for (i in 0..7) v = v or ((src[off + i].toLong() and 0xFF) shl (i * 8)); return v }
}
