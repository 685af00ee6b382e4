package com.cysavik.laserdeck.ptt.chat

import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Etkin eşle metin mesajlaşması: gönderir, alır, onaylar ve geçmişi [MessageStore] ile kalıcı tutar.
 *
 * - Yalnızca bağlı bir eşe mesaj gönderilir; eş yoksa gönderim NO_PEER döner.
 * - Teslim edilmemiş giden mesajlar bağlantı varken belirli aralıkla yeniden iletilir;
 *   alıcı tarafta tekrarlar kimliğe göre ayıklanır.
 * - Disk yazımları tek iş parçacıklı bir yürütücüde sırayla yapılır.
 */
class Messenger(
    private val transport: FrameTransport,
    private val store: MessageStore,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val onIncoming: (ChatMessage) -> Unit = {},
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Gönder sonucu. */
    enum class SendResult { OK, EMPTY, TOO_LONG, NO_PEER }

    companion object {
        /** Düz metin tavanı (karakter). */
        const val MAX_CHARS = 800
        private const val RETRY_AFTER_MS = 4_000L
        private const val RETRY_PERIOD_MS = 3_000L
        private const val SEEN_LIMIT = 400
    }

    /** Etkin eşin adresi; [lock] altında okunur ve yazılır. */
    private var peerAddress: String? = null

    @Volatile
    private var released = false

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages

    /** Mesaj kimliği sayacı (rastgele başlangıçlı). */
    private val seq = AtomicInteger(Random.nextInt())

    /** peerAddress/items/seen/lastAttempt erişiminin ortak kilidi. */
    private val lock = Any()

    private val items = ArrayList<ChatMessage>()
    private val seen = LinkedHashSet<Int>()
    private val lastAttempt = HashMap<Int, Long>()

    /** [bindPeer] çağrılarını sıraya koyar. */
    private val bindLock = Any()

    /** Adres başına kaydedilmeyi bekleyen son anlık görüntü. */
    private val pendingSaves = ConcurrentHashMap<String, List<ChatMessage>>()

    /** Disk yazımları için tek iş parçacıklı yürütücü. */
    private val saveExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chat-save").apply { isDaemon = true }
    }

    init {
        // Aktarıcıdan gelen çerçeveleri işle.
        scope.launch(io) {
            transport.incoming.collect { f ->
                try {
                    handleIncoming(f)
                } catch (t: Throwable) {
                    log("Mesaj işlenemedi: ${t.message}")
                }
            }
        }
        // Bağlantı kurulunca gönderilmemişleri yeniden ilet.
        scope.launch(io) {
            transport.state.collect { st ->
                try {
                    if (st is TransportState.Connected) flushPending(force = false)
                } catch (_: Throwable) {
                }
            }
        }
        // Teslim edilmemiş giden mesajları belirli aralıkla yeniden iletir;
        // scope iptal edilince ya da release sonrasında döngü biter.
        scope.launch(io) {
            // This loop checks released as well as scope cancellation, so it ends after release
            // even if the scope lives on.
            while (isActive && !released) {
                delay(RETRY_PERIOD_MS)
                try {
                    flushPending(force = false)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Etkin eşi bağla: önceki eşin geçmişini kaydetmek üzere kuyruğa al, yeni eşin geçmişini
     * [MessageStore]'dan yükle (bloklayan disk okuması).
     */
    fun bindPeer(address: String) {
        if (released) return
        synchronized(bindLock) {
            if (released) return
            val prev: String?
            synchronized(lock) {
                // Rebinding the same address returns here without reloading or publishing.
                if (peerAddress == address) return
                prev = peerAddress
            }
            // The disk read runs outside lock, so incoming frames and sends are not blocked while
            // it loads. bindLock alone keeps concurrent binds in order.
            val loaded = store.load(address) // bloklayan disk okuması
            val outgoingPrev: List<ChatMessage>?
            synchronized(lock) {
                // Önceki eşin listesi, eş değişmeden hemen önce aynı kilit altında kopyalanır;
                // yükleme sürerken gelen ya da giden mesaj da kopyada kalır.
                outgoingPrev = prev?.let { ArrayList(items) }
                peerAddress = address
                items.clear()
                items.addAll(loaded)
                seen.clear()
                // Only incoming ids go into seen, so retransmissions of messages already in the
                // saved history are still recognised as duplicates.
                loaded.forEach { m -> if (!m.outgoing) seen.add(m.id) }
                // Attempt times belong to the previous peer's items; clearing them makes any
                // undelivered loaded messages eligible at once.
                lastAttempt.clear()
            }
            // The old peer's history is saved only after the switch, using the copy taken before
            // it.
            if (prev != null && outgoingPrev != null) queueSave(prev, outgoingPrev)
        }
        // publish runs after bindLock is released and takes lock itself.
        publish()
    }

    /** Gelen/giden fotoğraf öğesi ekler; eş bağlı değilse yok sayılır. Düz metin tavanına tabi değil. */
    fun addPhoto(name: String, path: String, outgoing: Boolean) {
        if (released) return
        val m = ChatMessage(
            id = seq.incrementAndGet(),
            outgoing = outgoing,
            text = name,
            timestamp = System.currentTimeMillis(),
            state = if (outgoing) ChatMessage.State.DELIVERED else ChatMessage.State.INCOMING,
            attachment = path,
        )
        synchronized(lock) {
            if (peerAddress == null) return
            items.add(m); trimLocked()
        }
        publish()
        persist()
    }

    /**
     * Metni etkin eşe gönder. Sonuç hemen döner; aktarım [scope]/[io]'da yapılır.
     * Eş bağlı değilse NO_PEER.
     */
    fun send(text: String): SendResult {
        if (released) return SendResult.NO_PEER
        val body = text.trim()
        if (body.isEmpty()) return SendResult.EMPTY
        if (body.length > MAX_CHARS) return SendResult.TOO_LONG
        // The character cap alone is not enough because UTF-8 can use several bytes per character.
        // For example, 800 three-byte characters come to 2400 bytes, so the encoded size is
        // checked separately.
        if (body.toByteArray(Charsets.UTF_8).size > LinkProtocol.MAX_TEXT_BYTES) return SendResult.TOO_LONG

        val msg = ChatMessage(
            id = seq.incrementAndGet(),
            outgoing = true,
            text = body,
            timestamp = System.currentTimeMillis(),
            state = ChatMessage.State.QUEUED,
        )
        val ok = synchronized(lock) {
            if (peerAddress == null) {
                false
            } else {
                // The item is added under the same lock that checks the peer, so it cannot land in
                // a list that a concurrent bind is replacing.
                items.add(msg); trimLocked(); true
            }
        }
        if (!ok) return SendResult.NO_PEER
        publish()
        // Transmission and the save run off the caller's thread. If the link is down, the message
        // stays QUEUED and the retry loop or the next Connected state sends it.
        scope.launch(io) {
            transmit(msg)
            persist()
        }
        return SendResult.OK
    }

    /** Bağlıysa mesajı aktar; bağlı değilse mesaj kuyrukta kalır. */
    private fun transmit(msg: ChatMessage) {
        if (transport.state.value !is TransportState.Connected) return
        val payload = try {
            LinkProtocol.encodeText(msg.id, msg.text)
        } catch (t: Throwable) {
            // The attempt time is recorded even when encoding fails. That way the retry loop waits
            // RETRY_AFTER_MS instead of re-encoding on every tick.
            synchronized(lock) { lastAttempt[msg.id] = System.currentTimeMillis() } // yeniden deneme aralığı buradan sayılır
            log("Mesaj kodlanamadı: ${t.message}")
            return
        }
        // 32: metin mesajı çerçevesi
        transport.send(LinkFrame(LinkProtocol.TYPE_TEXT, msg.id and 0xFFFF, payload))
        synchronized(lock) { lastAttempt[msg.id] = System.currentTimeMillis() }
        // SENT once the frame is handed to the transport; only the ack (33) sets DELIVERED, so
        // retries go on until it arrives.
        updateState(msg.id) { if (it == ChatMessage.State.DELIVERED) it else ChatMessage.State.SENT }
    }

    private fun flushPending(force: Boolean) {
        if (released) return
        if (transport.state.value !is TransportState.Connected) return
        val now = System.currentTimeMillis()
        val pending = synchronized(lock) {
            items.filter {
                it.outgoing && it.state != ChatMessage.State.DELIVERED &&
                    (force || now - (lastAttempt[it.id] ?: 0L) > RETRY_AFTER_MS)
            }
        }
        for (m in pending) transmit(m)
    }

    /** Gelen mesaj/onay çerçevelerini işle (32: metin, 33: teslim onayı). */
    private fun handleIncoming(f: LinkFrame) {
        if (released) return
        when (f.type) {
            LinkProtocol.TYPE_TEXT -> {
                val id = LinkProtocol.readMsgId(f.payload) ?: return
                val body = LinkProtocol.readText(f.payload)
                // Önce onayla (yeniden iletim için), sonra tekillemeye bak.
                transport.send(LinkFrame(LinkProtocol.TYPE_TEXT_ACK, f.seq, LinkProtocol.encodeAck(id)))
                if (body.isEmpty()) return
                val incoming = synchronized(lock) {
                    // Frames that arrive while no peer is bound are acked but not stored.
                    if (peerAddress == null) return@synchronized null // eşsiz; yoksay
                    if (!seen.add(id)) return@synchronized null // tekrar (yeniden iletim); yoksay
                    // seen keeps insertion order, so removing first() drops the oldest id. After
                    // SEEN_LIMIT newer messages, a very old retransmission would be accepted
                    // again.
                    while (seen.size > SEEN_LIMIT) seen.remove(seen.first())
                    val m = ChatMessage(id, false, body, System.currentTimeMillis(), ChatMessage.State.INCOMING)
                    items.add(m)
                    trimLocked()
                    m
                }
                if (incoming != null) {
                    publish()
                    persist()
                    // The callback runs outside lock, after the list is published and saved.
                    onIncoming(incoming)
                }
            }
            LinkProtocol.TYPE_TEXT_ACK -> {
                val id = LinkProtocol.readMsgId(f.payload) ?: return
                if (updateState(id) { ChatMessage.State.DELIVERED }) {
                    // The attempt entry is dropped only when the ack actually changed the state,
                    // and a save follows only then.
                    synchronized(lock) { lastAttempt.remove(id) }
                    persist()
                }
            }
            else -> {} // diğer çerçeveler Messenger'ın konusu değil
        }
    }

    /** Mesaj durumunu güncelle; gerçekten değiştiyse true döner (saklama kararı için). */
    private fun updateState(id: Int, to: (ChatMessage.State) -> ChatMessage.State): Boolean {
        val changed = synchronized(lock) {
            // Only outgoing items match, because the peer's ids come from its own counter and can
            // equal ours.
            val idx = items.indexOfFirst { it.id == id && it.outgoing }
            if (idx < 0) return@synchronized false
            val cur = items[idx]
            val nw = to(cur.state)
            if (nw == cur.state) {
                false
            } else {
                items[idx] = cur.copy(state = nw)
                true
            }
        }
        if (changed) publish()
        return changed
    }

    private fun publish() {
        // A copy is published, so collectors never see the list change under them.
        synchronized(lock) { _messages.value = ArrayList(items) }
    }

    private fun trimLocked() {
        // History is capped at 500 items; the oldest are dropped first. Callers must hold lock.
        while (items.size > MessageStore.MAX_MESSAGES) items.removeAt(0)
    }

    /** Görünür öğeleri etkin eşin adına kaydetmek üzere kuyruğa alır. */
    private fun persist() {
        val (addr, snap) = synchronized(lock) {
            val a = peerAddress ?: return
            a to ArrayList(items)
        }
        queueSave(addr, snap)
    }

    /** Anlık görüntüyü kaydedici yürütücüde diske yazar; aynı adres için yalnız son görüntü yazılır. */
    private fun queueSave(address: String, snapshot: List<ChatMessage>) {
        // Only the newest snapshot per address is kept. A queued task that finds its entry already
        // taken by an earlier task does nothing, so several quick saves collapse into one write.
        pendingSaves[address] = snapshot
        try {
            saveExecutor.execute {
                // remove() claims the snapshot, so a later queueSave for the same address can put
                // in a fresh one for its own task.
                pendingSaves.remove(address)?.let { snap ->
                    try {
                        store.save(address, snap)
                    } catch (t: Throwable) {
                        log("Sohbet kaydedilemedi: ${t.message}")
                    }
                }
            }
        } catch (_: Throwable) {
            // kapanmış yürütücü (release sonrası): yoksayılır
        }
    }

    /** Yeni işleri durdurur, son durumu kaydetmek üzere kuyruğa alır ve kaydediciyi kapatır. */
    fun release() {
        // This is set first so the retry loop, sends and incoming handling stop before the final
        // snapshot is taken.
        released = true
        val snap = synchronized(lock) {
            peerAddress?.let { it to ArrayList(items) }
        }
        snap?.let { (addr, list) -> queueSave(addr, list) }
        try {
            // shutdown lets already queued saves, including the one above, still run.
            saveExecutor.shutdown() // kuyruktakileri bitirip kapatır
        } catch (_: Throwable) {
        }
    }

    /** Test kapısı: kuyruktaki kayıtların bitmesini bekler; süre dolarsa ya da hata olursa false döner. */
    internal fun awaitSavesForTest(timeoutMs: Long = 2000): Boolean = try {
        // After release, waiting for termination covers every queued save. Otherwise a marker task
        // queued behind them is used, since the executor runs tasks in order on one thread.
        if (saveExecutor.isShutdown) saveExecutor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
        else {
            val latch = CountDownLatch(1)
            saveExecutor.execute { latch.countDown() }
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        }
    } catch (_: Throwable) {
        false
    }
}
