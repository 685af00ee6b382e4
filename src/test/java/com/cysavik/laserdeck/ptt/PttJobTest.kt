/*
 * Robolectric tests for push-to-talk. Fake AMR-NB codecs are registered in MediaCodec's shadow
 * before each test: the encoder shrinks each input and the decoder counts every frame it is given.
 * Those counts are checked against the batches B receives and the frames it plays. One test drives
 * a held PTT button between two linked services; the other feeds hand-made start, batch and end
 * frames to a bare controller. The shadows and the tap scope are static or shared, so the cleanup
 * after each test must run.
 */
package com.cysavik.laserdeck.ptt

import android.media.MediaFormat.MIMETYPE_AUDIO_AMR_NB
import android.view.MotionEvent
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.transport.BluetoothRfcommTransport
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig

@RunWith(RobolectricTestRunner::class)
class PttJobTest {
    /** Çözücüye giren (çalınan) kare sayısı. */
    private val played = AtomicInteger()
    /**
     * Runs the frame collector; cancelled after each test.
     */
    private val tap = CoroutineScope(Dispatchers.IO)

    @Before
    fun host() {
        // AMR-NB yerine: 20 ms'lik 320 baytlık PCM'den 32 baytlık paket (12.2 kbps AMR karesi boyu).
        ShadowMediaCodec.addEncoder(MIMETYPE_AUDIO_AMR_NB, CodecConfig(640, 64) { i, o -> repeat(i.remaining() / 10) { o.put(i.get()) } })
        // Passes input through unchanged and counts one played frame per call.
        ShadowMediaCodec.addDecoder(MIMETYPE_AUDIO_AMR_NB, CodecConfig(64, 640) { i, o -> played.incrementAndGet(); o.put(i) })
        TestPhones.mic { it }
    }

    @After
    fun clear() {
        // Codecs and the audio source live in static shadows and would leak into later tests.
        tap.cancel()
        ShadowMediaCodec.clearCodecs()
        ShadowAudioRecord.clearSource()
    }

    private fun touch(action: Int) = MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0)

    /** Bas-tut: kareler dörtlü paketlerle gider, B çalar; bırakınca kalanlar ve bitiş; hat kopunca iki taraf sıfırlanır. */
    @Test
    fun holdTalksInBatchesReleaseEndsAndLinkLossResets() {
        val (ctl, svc) = TestPhones.startApp()
        val act = ctl.get()
        val peer = TestPhones.newService()
        TestPhones.link(listener = peer, caller = svc)
        val pc = peer.controller!!
        val got = CopyOnWriteArrayList<LinkFrame>()
        // UNDISPATCHED subscribes before any frame is sent, so none are missed; only types 16 to
        // 18 are kept.
        tap.launch(start = CoroutineStart.UNDISPATCHED) { peer.transport!!.incoming.collect { if (it.type in 16..18) got += it } }
        TestPhones.idleUntil(what = "PTT açık") { act.btnPtt.isEnabled }

        act.btnPtt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        // Pressing switches the button to its live text at once.
        assertEquals(act.getString(R.string.ptt_live), act.btnPtt.text)
        TestPhones.idleUntil(what = "B çalıyor") { pc.isReceiving && played.get() >= 9 }
        pc.startTalking() // yarı çift yönlü: A konuşurken B konuşamaz
        assertFalse(pc.isTalking)
        act.btnPtt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        // Release must end with a type-18 frame and B no longer receiving.
        TestPhones.idleUntil(what = "B sustu") { !pc.isReceiving && got.lastOrNull()?.type == 18 }
        assertEquals(act.getString(R.string.ptt_hint), act.btnPtt.text)
        val types = got.map { it.type }
        // Exactly one 16 first, only 17s in between, and one 18 last.
        assertEquals(listOf(16) + List(types.size - 2) { 17 } + 18, types)
        // The first payload byte is the frame count of a batch: every batch but the last holds 4,
        // and the last holds 1 to 4.
        val counts = got.filter { it.type == 17 }.map { it.payload[0].toInt() }
        assertTrue(counts.dropLast(1).all { it == 4 } && counts.last() in 1..4)
        // Every sent frame was decoded exactly once.
        assertEquals(counts.sum(), played.get())

        // B konuşurken A'nın ekranı "karşı taraf konuşuyor" der ve düğme kapanır; hat kesilince ikisi de sıfırlanır.
        pc.startTalking()
        TestPhones.idleUntil(what = "A alıyor") { act.btnPtt.text == act.getString(R.string.ptt_receiving) }
        assertFalse(act.btnPtt.isEnabled)
        // A disconnect mid-talk must reset B's talking state and A's button and receiving state.
        act.btnDisconnect.performClick()
        TestPhones.idleUntil(what = "iki taraf sıfır") { !pc.isTalking && act.btnPtt.text == act.getString(R.string.ptt_hint) }
        assertFalse(svc.controller!!.isReceiving)
    }

    /** Kodeği kurulamayan başlangıç alımı açmaz; kesik ya da bozuk paket çökmeden durur, tam kareler çalınır. */
    @Test
    fun malformedBatchesStopWithoutCrash() {
        // A controller with no live link; log output is discarded.
        val c = PttController(BluetoothRfcommTransport(TestPhones.adapter), tap, log = {})
        // A one-byte start payload cannot set up the codec, so receiving stays off.
        c.handleIncoming(LinkFrame(16, 1, byteArrayOf(9)))
        assertFalse(c.isReceiving)
        // This three-byte start payload must be accepted and open receiving.
        c.handleIncoming(LinkFrame(16, 2, byteArrayOf(1, 0x40, 0x1F)))
        assertTrue(c.isReceiving)
        // 3 kare bildirir: 2 tam kare, üçüncünün uzunluğu yükü aşar.
        c.handleIncoming(LinkFrame(17, 3, byteArrayOf(3, 2, 1, 1, 1, 9, 9, 5, 1)))
        assertEquals(2, played.get())
        // 2 kare bildirir ama ikincinin uzunluk baytı yok.
        c.handleIncoming(LinkFrame(17, 4, byteArrayOf(2, 1, 7)))
        assertEquals(3, played.get())
        // An empty end frame closes receiving.
        c.handleIncoming(LinkFrame(18, 5, ByteArray(0)))
        assertFalse(c.isReceiving)
    }
}
