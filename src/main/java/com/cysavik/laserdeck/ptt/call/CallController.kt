/*
 * Runs a peer-to-peer, full-duplex voice call over a FrameTransport as a state machine that moves
 * Idle → Dialing or Incoming → Active → Ended → Idle. Two collectors started in init feed incoming
 * call frames and link-state changes into the machine, while placeCall, answer, hangUp, setMuted
 * and setSpeaker drive it from the UI side. Each state is published through a StateFlow, and most
 * changes also go through onStateChanged. The state and the audio session are guarded by one lock.
 * Encoded audio frames are batched under a separate lock and sent as audio packets. Ring timeouts
 * and the Ended-to-Idle linger run as cancellable coroutine jobs, and each new one replaces the
 * one before it.
 */
package com.cysavik.laserdeck.ptt.call

import android.content.Context
import android.os.PowerManager
import com.cysavik.laserdeck.ptt.audio.AmrCodec
import com.cysavik.laserdeck.ptt.audio.CallAudioSession
import com.cysavik.laserdeck.ptt.audio.VoiceCodec
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Telefon benzeri, TAM ÇİFT YÖNLÜ “çağrı” motoru (eşler arası).
 *
 * El sıkışma:
 *  - Biri ARAR (Dialing) → karşı tarafa beş baytlık bir **davet**
 *    (tiebreak + codec maskesi) yollar.
 *  - Eş daveti alır + meşgul değilse → ÇALIYOR (Incoming), bunu 0x31 ile bildirir.
 *  - CEVAP (0x32) seçilen codec'i taşır; iki taraf da bu codec ile ses
 *    oturumunu açar (Active).
 *  - AYNI ANDA ARAMA: davetler çarpışabilir. Tiebreak KARŞILAŞTIRILIR:
 *    büyük olan aramayı sürdürür; küçük olan kendi davetini bırakıp
 *    GELEN çağrıyı ÇALDIRIR.
 *  - Meşgul → 0x33 (nedenli reddetme), çağıran bunu meşgul tonuyla gösterir.
 *  - Cevapsız: 45 sn sonra çağrı kapanır.
 *  - BİTİR: her iki yönden. 0x34 (kapat), cevaplanmayan davette 0x33.
 *  - Ses yolu: codec kareleri 0x35 paketlerinde çift yönlü akar.
 */
class CallController(
        private val context: Context,
        private val transport: FrameTransport,
        private val scope: CoroutineScope,
        private val log: (String) -> Unit = {},
        /** Her durum değişiminde çağrılır. */
        private val onStateChanged: (CallState) -> Unit = {}
) {

        // Frame sequence counter; send masks each value to 16 bits, so after 65535 it wraps to 0
        // (65536 and 0xFFFF = 0).
        private val seq = AtomicInteger(0)
        // Plays the outgoing ringback, the incoming ring and the busy tone; finish and the linger
        // job are what stop it.
        private val ringer = Ringer(context)
        // finish and release also write this directly, not through setState; release never calls
        // onStateChanged.
        private val _state = MutableStateFlow<CallState>(CallState.Idle)
        val state: StateFlow<CallState> = _state

        // Reset to defaults at each new call and in finish; startAudio copies the current values
        // into the new session, so toggles made while dialing or ringing carry into the call.
        private val _controls = MutableStateFlow(CallControls())
        val controls: StateFlow<CallControls> = _controls

        /** Mikrofon seviyesi (VU). */
        private val _micLevel = MutableStateFlow(0f)
        // Fed by the session's onLevels callback and zeroed in finish.
        val micLevel: StateFlow<Float> = _micLevel
        /** Karşı tarafın ses seviyesi (VU). */
        private val _remoteLevel = MutableStateFlow(0f)
        val remoteLevel: StateFlow<Float> = _remoteLevel

        // Read by startAudio when it configures a freshly created session.
        val speakerOn: Boolean
                get() = _controls.value.speakerOn
        val muted: Boolean
                get() = _controls.value.muted

        // Guards the check-then-write on state in placeCall, startAudio's commit and finish, and
        // every handover of `session`.
        private val lock = Any()
        // Non-null only between startAudio committing it and finish or release taking it; audio
        // packets that arrive while it is null are dropped.
        @Volatile private var session: CallAudioSession? = null
        // At most one ring timeout exists at a time, because armTimeout cancels the previous job
        // first.
        @Volatile private var timeoutJob: Job? = null
        // Cleared when a new call starts, so the old linger's ringer.stop() cannot silence the new
        // call's ringback or ring.
        @Volatile private var lingerJob: Job? = null
        /** Davetteki rastgele tiebreak değeri. */
        @Volatile private var myTiebreak: Int = 0
        /** Karşı tarafın davette duyurduğu codec maskesi. cevapta eşleşme. */
        @Volatile private var remoteMask: Int = VoiceCodec.MASK_AMR_NB

        /** Giden codec karelerini 0x35 paketleri için biriktirir. */
        private val txLock = Any()
        // Holds [length][frame] pairs; txBatchCount counts them, and both are reset together.
        private val txBatch = ByteArrayOutputStream()
        private var txBatchCount = 0

        /** Kulaklık modunda ekranı kapatan yakınlık kilidi. */
        @Volatile private var proximityLock: PowerManager.WakeLock? = null

        // Both collectors start at construction and run on IO, so frame handling can overlap with
        // UI calls into this class.
        init {
                // GELEN çerçeveler: bu kontrolcü yalnız 0x30–0x35
                // tiplerini işler. Diğerleri yok sayılır.
                scope.launch(Dispatchers.IO) {
                        // Every frame reaches handleIncoming, which ignores types it does not
                        // match.
                        transport.incoming.collect { frame -> handleIncoming(frame) }
                }
                // Bağlantı koparsa açık çağrı kapanır.
                scope.launch(Dispatchers.IO) {
                        // Any state other than Connected ends a busy call with LINK_LOST and sends
                        // nothing, since the link is gone; it does nothing while Idle or Ended.
                        transport.state.collect { s ->
                                if (s !is TransportState.Connected && isBusy()) {
                                        finish(CallState.Reason.LINK_LOST, notifyPeer = false)
                                }
                        }
                }
        }

        /** Bir çağrı şu an meşgul mü (arıyor/çalıyor/konuşuyor)? */
        fun isBusy(): Boolean {
                // Busy means Dialing, Incoming or Active.
                val s = _state.value
                return s !is CallState.Idle && s !is CallState.Ended
        }

        /** Bağlı eşi arar. Bağlı eş yoksa ya da meşgulse yoksayar. */
        fun placeCall() {
                // Without a Connected transport it returns before changing anything.
                val peer = (transport.state.value as? TransportState.Connected)?.peer ?: return
                // The busy check and the new tiebreak draw happen together under the lock, so only
                // one call attempt gets through.
                synchronized(lock) {
                        if (isBusy()) return // zaten çağrı içindeyiz
                        myTiebreak = Random.nextInt()
                }
                // Stops a pending linger from ending the ringback that is about to start.
                clearLinger()
                _controls.value = CallControls()
                // Dialing is set before the invite goes out, so a RINGING or ACCEPT reply is
                // accepted even when it comes back quickly.
                setState(CallState.Dialing(peer, remoteRinging = false))
                log("Çağrı: $peer aranıyor")
                // Sending the invite and starting the ringback are moved off the caller's thread.
                scope.launch(Dispatchers.IO) {
                        sendInvite()
                        // arayan tarafta çalma tonu
                        ringer.startOutgoing()
                }
                // hiç yanıt gelmezse NO_ANSWER ile biter
                armTimeout(CallState.Reason.NO_ANSWER, asCaller = true)
        }

        /** Davet gönder: tiebreak (küçük uçtan başlayarak) + kendi codec maskem. */
        private fun sendInvite() {
                // The tiebreak is read once, so all four bytes come from the same value. Bytes go
                // low first: 0x12345678 gives 78 56 34 12, then the mask's low byte.
                val tb = myTiebreak
                send(
                        LinkProtocol.TYPE_CALL_INVITE,
                        byteArrayOf(
                                (tb and 0xFF).toByte(),
                                ((tb shr 8) and 0xFF).toByte(),
                                ((tb shr 16) and 0xFF).toByte(),
                                ((tb shr 24) and 0xFF).toByte(),
                                VoiceCodec.localCallMask().toByte()
                        )
                )
        }

        /** ÇALIYOR çağrıyı cevaplar: karşı tarafın maskesiyle ikimizin de
         *  anladığı EN İYİ codec seçilir, kabulle birlikte yollanır ve
         *  ses oturumu açılır. */
        fun answer() {
                // Only an Incoming call can be answered; in any other state this does nothing.
                val inc = _state.value as? CallState.Incoming ?: return
                // The ring stops at once on the calling thread, before the IO work starts.
                ringer.stop()
                scope.launch(Dispatchers.IO) {
                        // remoteMask is the mask stored by onInvite from the peer's invite.
                        val chosen = VoiceCodec.bestCallCodec(remoteMask)
                        send(LinkProtocol.TYPE_CALL_ACCEPT, byteArrayOf(chosen.toByte()))
                        // ACCEPT goes out before local audio opens; if setup then fails, finish
                        // notifies the peer according to the state at that moment.
                        startAudio(inc.peer, chosen)
                }
        }

        /** Çağrıyı bitir: çalıyorsa DECLINED, değilse HUNG_UP. */
        fun hangUp() {
                // Does nothing when no call is in progress.
                if (!isBusy()) return
                // The reason follows the state at tap time: Incoming gives DECLINED, Dialing or
                // Active gives HUNG_UP. finish then sends DECLINE for Incoming and END for any
                // other state.
                val myNeden =
                        if (_state.value is CallState.Incoming) CallState.Reason.DECLINED
                        else CallState.Reason.HUNG_UP
                scope.launch(Dispatchers.IO) { finish(myNeden, notifyPeer = true) }
        }

        // Controls are updated even without a session; startAudio applies them later.
        fun setMuted(value: Boolean) {
                _controls.value = _controls.value.copy(muted = value)
                session?.muted = value
        }

        /** Hoparlörü açar/kapatır. */
        fun setSpeaker(value: Boolean) {
                // The choice is stored first, so a call that opens later starts with it.
                _controls.value = _controls.value.copy(speakerOn = value)
                // Captured before the launch, so the coroutine acts on the session present at tap
                // time; with no session, only the proximity lock is toggled.
                val s = session
                // ses yolu değişimi IO'da yapılır
                scope.launch(Dispatchers.IO) {
                        s?.setSpeakerphone(value)
                        // hoparlörde yakınlık kilidi gerekmez
                        if (value) releaseProximity() else acquireProximity()
                }
        }

        /** Çağrı çerçevelerini işler. */
        private fun handleIncoming(frame: LinkFrame) {
                // Only the call frame types below are handled; other types fall through.
                when (frame.type) {
                        LinkProtocol.TYPE_CALL_INVITE -> onInvite(frame)
                        LinkProtocol.TYPE_CALL_RINGING -> {
                                // RINGING matters only while Dialing; it marks that the peer's
                                // phone is ringing.
                                val s = _state.value as? CallState.Dialing ?: return
                                setState(s.copy(remoteRinging = true))
                        }
                        LinkProtocol.TYPE_CALL_ACCEPT -> {
                                // ACCEPT is honoured only while Dialing; a late ACCEPT after a
                                // timeout or hang-up is ignored.
                                val s = _state.value as? CallState.Dialing ?: return
                                // seçilen codec; yük boşsa 1
                                val chosen = frame.payload.firstOrNull()?.toInt()?.and(0xFF) ?: VoiceCodec.ID_AMR_NB
                                ringer.stop() // çalma tonu durur
                                // The caller's audio opens on the collector thread with the codec
                                // the callee chose.
                                startAudio(s.peer, chosen)
                        }
                        LinkProtocol.TYPE_CALL_DECLINE -> {
                                // A DECLINE is ignored when there is no call to end.
                                if (!isBusy()) return
                                // The reason byte maps BUSY → BUSY and TIMEOUT → NO_ANSWER; any
                                // other value or an empty payload gives DECLINED.
                                val nedenInt = frame.payload.firstOrNull()?.toInt()?.and(0xFF)
                                val myNeden =
                                        when (nedenInt) {
                                                LinkProtocol.DECLINE_BUSY -> CallState.Reason.BUSY
                                                LinkProtocol.DECLINE_TIMEOUT -> CallState.Reason.NO_ANSWER
                                                else -> CallState.Reason.DECLINED
                                        }
                                // keepTone: meşgul tonu finish'ten sonra da sürer
                                ringer.playBusy()
                                // keepTone stops finish from cutting the busy tone, which plays
                                // for every decline reason; the linger job stops it after
                                // ENDED_LINGER_MS.
                                finish(myNeden, notifyPeer = false, keepTone = true)
                        }
                        LinkProtocol.TYPE_CALL_END -> {
                                // An END that arrives while we ring means the caller gave up,
                                // which gives MISSED; in any other busy state it gives HUNG_UP.
                                if (!isBusy()) return
                                finish(
                                        if (_state.value is CallState.Incoming) CallState.Reason.MISSED
                                        else CallState.Reason.HUNG_UP,
                                        notifyPeer = false
                                )
                        }
                        LinkProtocol.TYPE_CALL_AUDIO -> {
                                // Audio that arrives before the session is committed or after
                                // finish is dropped.
                                val s = session ?: return
                                val p = frame.payload
                                if (p.isEmpty()) return
                                // [kare sayısı] ardından her kare için [uzunluk][kare]
                                val n = p[0].toInt() and 0xFF
                                var o = 1
                                var k = 0
                                // The loop stops after n frames or at the end of the payload. A
                                // zero length or a truncated frame also stops it, but frames
                                // already enqueued are kept.
                                while (k < n && o < p.size) {
                                        val len = p[o++].toInt() and 0xFF
                                        if (len == 0 || o + len > p.size) break
                                        s.enqueue(p.copyOfRange(o, o + len))
                                        o += len
                                        k++
                                }
                        }
                }
        }

        /** Gelen davet: boştaysak çalar, aynı anda aramada tiebreak karar
         *  verir, meşgulsek 0x33 ile reddeder. */
        private fun onInvite(frame: LinkFrame) {
                // Invites are ignored without a Connected transport.
                val peer = (transport.state.value as? TransportState.Connected)?.peer ?: return
                // Four tiebreak bytes plus one mask byte are required.
                if (frame.payload.size < 5) return
                // readMsgId parses the tiebreak from the start of the payload; a null result drops
                // the invite.
                val theirTiebreak = LinkProtocol.readMsgId(frame.payload) ?: return
                // Stored before the state branch, so answer later picks the codec against this
                // peer's mask.
                remoteMask = frame.payload[4].toInt() and 0xFF
                // Idle or Ended starts ringing, Dialing resolves a collision, and Incoming or
                // Active replies busy.
                when (val s = _state.value) {
                        is CallState.Idle, is CallState.Ended -> {
                                // A leftover linger or old controls must not leak into the new
                                // incoming call.
                                clearLinger()
                                _controls.value = CallControls()
                                beginRinging(peer)
                                log("Çağrı: $peer arıyor")
                        }
                        // aynı anda arama
                        is CallState.Dialing -> {
                                // Signed Int comparison: if theirs is 5 and ours is -3, they win,
                                // and this side cancels its NO_ANSWER timer and rings; their
                                // RINGING then reaches a side still in Dialing.
                                if (theirTiebreak > myTiebreak) {
                                        // karşı taraf kazandı: kendi zaman aşımımızı
                                        // iptal edip gelen çağrıyı çaldır
                                        cancelTimeout()
                                        // beginRinging also stops our ringback and sends RINGING.
                                        beginRinging(s.peer)
                                        log("Çağrı: aynı anda arama — gelen çağrıya geçildi")
                                } else if (theirTiebreak == myTiebreak) {
                                        // eşitlik: yeni tiebreak ile daveti tekrarla
                                        myTiebreak = Random.nextInt()
                                        // On a tie, the invite is resent with a fresh tiebreak.
                                        scope.launch(Dispatchers.IO) { sendInvite() }
                                }
                                // daha küçük tiebreak → kendi davetimiz geçerli kalır
                        }
                        // meşgul
                        is CallState.Incoming, is CallState.Active -> {
                                // A busy reply leaves the current call untouched.
                                send(LinkProtocol.TYPE_CALL_DECLINE, byteArrayOf(LinkProtocol.DECLINE_BUSY.toByte()))
                        }
                }
        }

        /** Gelen çağrıyı çaldırır ve karşıya 0x31 bildirir. */
        private fun beginRinging(peer: String) {
                // Stops any ringback left over from our own dialing before the ring starts.
                ringer.stop()
                // Order: become Incoming, tell the caller we are ringing, start the ring, then arm
                // the MISSED timeout.
                setState(CallState.Incoming(peer))
                send(LinkProtocol.TYPE_CALL_RINGING, byteArrayOf())
                ringer.startIncoming()
                armTimeout(CallState.Reason.MISSED, asCaller = false)
        }

        // Reached from answer on the callee side and from the ACCEPT handler on the caller side.
        private fun startAudio(peer: String, codec: Int) {
                // Stops the ring timeout from firing while audio is being set up.
                cancelTimeout()
                // A codec that cannot be created or primed ends the call as FAILED and tells the
                // peer.
                val codecObj = runCatching {
                        val c = VoiceCodec.forId(codec)
                        // AMR kodlayıcısı önceden hazırlanır
                        if (c is AmrCodec) c.prime()
                        c
                }.getOrElse { e ->
                        log("Çağrı codec'i kurulamadı: ${e.message}")
                        finish(CallState.Reason.FAILED, notifyPeer = true)
                        return
                }
                // If the session fails to construct or start, the codec is released and the call
                // ends as FAILED.
                val s = runCatching {
                                CallAudioSession(
                                                context = context,
                                                codec = codecObj,
                                                onEncoded = { bytes -> queueEncoded(bytes) },
                                                onLevels = { mic, remote ->
                                                        _micLevel.value = mic
                                                        _remoteLevel.value = remote
                                                },
                                                onFatal = { reason ->
                                                        log("Cagri sesi durdu: $reason")
                                                        finish(CallState.Reason.FAILED, notifyPeer = true)
                                                }
                                        )
                                        .also { it.start() }
                        }
                        .getOrElse { e ->
                                runCatching { codecObj.release() }
                                log("Çağrı sesi açılamadı: ${e.message}")
                                finish(CallState.Reason.FAILED, notifyPeer = true)
                                return
                        }
                // The session is committed only if the call is still Dialing or Incoming under the
                // lock; if finish ran during setup, it is stopped and discarded.
                val committed =
                        synchronized(lock) {
                                // ses kurulurken çağrı bitmiş olabilir
                                if (_state.value !is CallState.Dialing &&
                                                _state.value !is CallState.Incoming
                                ) {
                                        false
                                } else {
                                        session = s
                                        true
                                }
                        }
                if (!committed) {
                        runCatching { s.stop() }
                        log("Çağrı kurulurken sonlandı")
                        return
                }
                // Clears any half-built batch so the new call's first packet does not carry stale
                // frames.
                synchronized(txLock) {
                        txBatch.reset()
                        txBatchCount = 0
                }
                // Applies the controls chosen before the call was connected.
                s.muted = muted
                s.setSpeakerphone(speakerOn)
                // kulaklık modunda yakınlık kilidi
                if (!speakerOn) acquireProximity()
                // Only the AMR-WB id is labelled wideband; every other codec is logged as
                // narrowband.
                val kapsamTag = if (codec == VoiceCodec.ID_AMR_WB) "geniş bant 16 kHz" else "dar bant 8 kHz"
                val fx = s.effectsReport
                log("Çağrı açık ($kapsamTag, kaynak=${s.sourceName}) — yankı:${yes(fx.echoCancel)} " +
                                "gürültü:${yes(fx.noiseSuppress)} kazanç:${yes(fx.autoGain)}")
                if (!fx.echoCancel) {
                        log("UYARI: yankı gidericisi devrede değil, hoparlör uğultu yapabilir")
                }
                // Active is entered only after the session is committed and configured.
                setState(CallState.Active(peer, System.currentTimeMillis(), codec, effects = fx))
        }

        // Maps a flag to the log words for present or absent.
        private fun yes(b: Boolean) = if (b) "var" else "yok"

        /** Kodlanmış kareleri biriktirir; FRAMES_PER_PACKET kare olunca
         *  tek bir 0x35 paketinde yollar. Boş ya da 255 bayttan uzun
         *  kareler atılır. */
        private fun queueEncoded(encoded: ByteArray) {
                // Each frame's length must fit its single length byte, so lengths run from 1 to
                // 255.
                if (encoded.isEmpty() || encoded.size > 0xFF) return
                val batch =
                        synchronized(txLock) {
                                // write(Int) stores the low byte, which is the length.
                                txBatch.write(encoded.size)
                                txBatch.write(encoded, 0, encoded.size)
                                txBatchCount++
                                if (txBatchCount >= FRAMES_PER_PACKET) {
                                        // Once 2 frames are batched, the packet is built under the
                                        // lock: two 32-byte frames give 1 + 2 × 33 = 67 bytes,
                                        // starting with the count 2.
                                        buildBatchLocked()
                                } else {
                                        null
                                }
                        }
                // Sent outside txLock, so transport I/O never holds the batch lock.
                if (batch != null) send(LinkProtocol.TYPE_CALL_AUDIO, batch)
        }

        // Must run while holding txLock; it prefixes the count byte and empties the batch.
        private fun buildBatchLocked(): ByteArray {
                val data = txBatch.toByteArray()
                val out = ByteArray(1 + data.size)
                out[0] = txBatchCount.toByte()
                data.copyInto(out, 1, 0, data.size)
                txBatch.reset()
                txBatchCount = 0
                return out
        }

        /** Çağrıyı bitirir. notifyPeer: karşıya haber verilir;
         *  keepTone: çalan ton (meşgul) durdurulmaz. */
        private fun finish(neden: CallState.Reason, notifyPeer: Boolean, keepTone: Boolean = false) {
                // Every path that ends a call, whether local, remote, timeout or failure, goes
                // through here.
                val prev: CallState
                synchronized(lock) {
                        // bir çağrı yalnız bir kez biter
                        if (_state.value is CallState.Idle || _state.value is CallState.Ended) return
                        prev = _state.value
                        _state.value = CallState.Ended(neden)
                }
                // Cancels the timeout so a pending timeout cannot fire after the call has ended.
                cancelTimeout()
                if (!keepTone) ringer.stop()
                // An unanswered incoming call is refused with DECLINE (user); any other state
                // sends END.
                if (notifyPeer) {
                        if (prev is CallState.Incoming) {
                                send(LinkProtocol.TYPE_CALL_DECLINE, byteArrayOf(LinkProtocol.DECLINE_USER.toByte())) // DECLINED
                        } else {
                                send(LinkProtocol.TYPE_CALL_END, byteArrayOf())
                        }
                }
                // The session is taken under the lock so it cannot be committed and torn down at
                // once; it is stopped outside the lock.
                val s = synchronized(lock) {
                        val x = session
                        session = null
                        x
                }
                // Stop failures are swallowed so cleanup continues.
                runCatching { s?.stop() }
                releaseProximity()
                _micLevel.value = 0f
                _remoteLevel.value = 0f
                _controls.value = CallControls()
                // Ended durumu bildirilir
                onStateChanged(_state.value)
                clearLinger()
                // kısa süre Ended gösterilir, sonra Idle'a dönülür
                lingerJob =
                        scope.launch {
                                // After 2500 ms the tone stops, which ends a kept busy tone.
                                delay(ENDED_LINGER_MS)
                                ringer.stop() // meşgul tonu da durur
                                // Returns to Idle only if still Ended, so a call started meanwhile
                                // keeps its state.
                                if (_state.value is CallState.Ended) setState(CallState.Idle)
                        }
        }

        private fun clearLinger() {
                lingerJob?.cancel()
                lingerJob = null
        }

        /** RING_TIMEOUT_MS içinde cevap gelmezse çağrıyı bitirir; arayan
         *  0x34, çalan taraf 0x33 (2) yollar. */
        private fun armTimeout(neden: CallState.Reason, asCaller: Boolean) {
                // Replaces any earlier timeout.
                cancelTimeout()
                timeoutJob =
                        scope.launch {
                                // After 45000 ms it acts only if the call is still Dialing or
                                // Incoming.
                                delay(RING_TIMEOUT_MS)
                                if (isBusy() && _state.value !is CallState.Active) {
                                        // The frame is sent here and finish runs with notifyPeer
                                        // off, so the peer gets exactly one frame.
                                        if (asCaller) {
                                                send(LinkProtocol.TYPE_CALL_END, byteArrayOf())
                                        } else {
                                                send(LinkProtocol.TYPE_CALL_DECLINE, byteArrayOf(LinkProtocol.DECLINE_TIMEOUT.toByte())) // NO_ANSWER
                                        }
                                        finish(neden, notifyPeer = false)
                                }
                        }
        }

        private fun cancelTimeout() {
                timeoutJob?.cancel()
                timeoutJob = null
        }

        /** Kulaklık modunda ekranı kapatan yakınlık kilidini alır (en çok 1 saat). */
        private fun acquireProximity() {
                // A lock that is already held is not acquired twice.
                if (proximityLock?.isHeld == true) return
                runCatching {
                        // A missing PowerManager, an unsupported level or any thrown error leaves
                        // the screen unlocked, silently.
                        val pm = context.getSystemService(PowerManager::class.java) ?: return
                        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
                        proximityLock =
                                pm.newWakeLock(
                                                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                                                        "LaserDeck:call"
                                                )
                                        .apply {
                                                // 60 × 60,000 = 3,600,000 ms, one hour, after which
                                                // the system drops the lock even if it is never
                                                // released.
                                                acquire(60 * 60_000L)
                                        }
                }
        }

        private fun releaseProximity() {
                // Release only if held; the reference is cleared either way.
                runCatching { if (proximityLock?.isHeld == true) proximityLock?.release() }
                proximityLock = null
        }

        // The usual path for state changes, so listeners see each change as it is made.
        private fun setState(next: CallState) {
                _state.value = next
                onStateChanged(next)
        }

        private fun send(type: Int, payload: ByteArray) {
                // Every outgoing frame takes the next 16-bit sequence number.
                transport.send(LinkFrame(type, seq.incrementAndGet() and 0xFFFF, payload))
        }

        /** Kaynakları bırakır ve Idle'a döner. */
        fun release() {
                // Tears down without telling the peer and without calling onStateChanged.
                cancelTimeout()
                clearLinger()
                ringer.stop()
                val s = synchronized(lock) {
                        val x = session
                        session = null
                        x
                }
                runCatching { s?.stop() }
                releaseProximity()
                _state.value = CallState.Idle
        }

        // Timing and batching constants shared by the call machine.
        companion object {
                /** Cevapsız çağrı süresi. */
                private const val RING_TIMEOUT_MS = 45_000L

                /** Bitişten sonra Idle'a dönmeden önce Ended'da kalınan süre. */
                private const val ENDED_LINGER_MS = 2_500L

                /** Bir 0x35 paketindeki codec karesi sayısı. */
                private const val FRAMES_PER_PACKET = 2
        }
}
