/*
 * Drives FileTransferManager over a TestWire by emitting raw link frames into its incoming flow
 * and reading what it sends back. The tests check that a bad hash or a skipped chunk fails a
 * receive, that chunks wait while audio is active, that a cancel from either phone ends the
 * transfer, and that an unanswered offer is cancelled. Progress callbacks collect in got, and
 * ends() waits on the newest one.
 */
package com.cysavik.laserdeck.ptt

import android.view.View
import com.cysavik.laserdeck.ptt.files.FileTransferManager
import com.cysavik.laserdeck.ptt.files.FileTransferManager.Transfer.State
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    /**
     * The manager's callback appends every progress report here. ends() and the waits look only at
     * the newest entry, so an earlier state of the same transfer does not satisfy them.
     */
    private val got = CopyOnWriteArrayList<FileTransferManager.Transfer>()
    private val w = TestWire()
    /**
     * ready() blocks until the manager collects w.incoming, so it is listening before any test
     * emits frames.
     */
    private val files =
        FileTransferManager(TestPhones.app, w, CoroutineScope(Dispatchers.IO), onProgress = { got += it }).also { w.ready() }

    /**
     * Little-endian 4-byte int: le(1) is 01 00 00 00.
     */
    private fun le(v: Int) = ByteArray(4) { (v shr (8 * it)).toByte() }
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    /**
     * Offer payload: the id, size 8 (matching the eight-byte test data), the 32-byte SHA-256, the
     * name length 5, then the name "a.jpg".
     */
    private fun offer(id: Int, sha: ByteArray) =
        LinkFrame(0x50, 0, le(id) + le(8) + sha + byteArrayOf(5) + "a.jpg".toByteArray())
    private fun chunk(id: Int, seq: Int, d: ByteArray) = LinkFrame(0x52, 0, le(id) + le(seq) + d)
    /**
     * Waits until the newest progress report belongs to transfer id and is in state s.
     */
    private fun ends(id: Int, s: State) = TestPhones.idleUntil(what = "$id $s") { got.lastOrNull()?.let { it.id == id && it.state == s } == true }

    @Test
    fun badHashOrOutOfOrderChunkFailsTheTransfer() {
        val d = "abcdefgh".toByteArray()
        // Transfer 1 is offered with the hash of other bytes, so the eight bytes that follow can
        // never verify.
        w.incoming.tryEmit(offer(1, sha("xxxxxxxx".toByteArray())))
        w.incoming.tryEmit(chunk(1, 0, d))
        // This 0x53 frame carries only the id and follows the single chunk; the FAILED state is
        // reached only after it.
        w.incoming.tryEmit(LinkFrame(0x53, 0, le(1)))
        ends(1, State.FAILED)
        // Doğrulanmayan dosya galeriye hiç gitmez.
        assertTrue(shadowOf(TestPhones.app.contentResolver).insertStatements.isEmpty())

        // Transfer 2 has the right hash, but its first chunk is numbered 1 instead of 0, and that
        // alone fails it.
        w.incoming.tryEmit(offer(2, sha(d)))
        w.incoming.tryEmit(chunk(2, 1, d))
        ends(2, State.FAILED)
        // Karşıya CANCEL_CORRUPT (3) gider.
        assertArrayEquals(le(2) + byteArrayOf(3), w.sent.last { it.type == 0x54 }.payload)
    }

    @Test
    fun chunksWaitWhileAudioIsActive() {
        // 5000 random bytes, which the final count shows go out as exactly three 0x52 chunks.
        val uri = PicProvider.picture(Random(1).nextBytes(5000))
        files.audioActive = true
        assertTrue(files.sendFile(uri))
        TestPhones.idleUntil(what = "teklif") { w.sent.any { it.type == 0x50 } }
        // Answers the offer with its first four payload bytes, the transfer id, so the sender
        // moves to RUNNING.
        w.incoming.tryEmit(LinkFrame(0x51, 0, w.sent.first().payload.copyOf(4)))
        TestPhones.idleUntil(what = "kabul") { got.any { it.state == State.RUNNING } }
        Thread.sleep(600) // üç ses yoklaması boyunca parça gitmemeli
        assertTrue(w.sent.none { it.type == 0x52 })
        // Clearing the flag releases the held chunks.
        files.audioActive = false
        TestPhones.idleUntil(what = "bitti") { got.last().state == State.COMPLETE }
        assertEquals(3, w.sent.count { it.type == 0x52 })
    }

    @Test
    fun cancelFromEitherSideStopsTheTransfer() {
        // Uses two real services linked through TestPhones rather than the wire, with A's screen
        // on the chat tab.
        val (act, a, b) = TestPhones.startLinked()
        act.selectTab(MainActivity.Tab.CHAT)
        val uri = PicProvider.picture(Random(2).nextBytes(5000))
        // Ses açık tutulur ki aktarım iptalden önce bitmesin.
        a.files!!.audioActive = true
        b.files!!.audioActive = true
        a.files!!.sendFile(uri)
        TestPhones.idleUntil(what = "gönderiliyor") {
            act.btnTransferCancel.visibility == View.VISIBLE && b.transfers.replayCache.lastOrNull()?.state == State.RUNNING
        }
        act.btnTransferCancel.performClick()
        TestPhones.idleUntil(what = "B'de iptal") {
            act.rowTransfer.visibility == View.GONE && b.transfers.replayCache.last().state == State.CANCELLED
        }

        b.files!!.sendFile(uri)
        // B now sends to A. A's screen shows the receiving text at 0 and, as the next check shows,
        // no cancel button for an incoming transfer.
        TestPhones.idleUntil(what = "alınıyor") { act.txtTransfer.text == act.getString(R.string.photo_receiving, 0) }
        assertEquals(View.GONE, act.btnTransferCancel.visibility)
        // Cancelling on the sending side must also clear A's transfer row.
        b.files!!.cancelOutgoing()
        TestPhones.idleUntil(what = "A'da iptal") { act.rowTransfer.visibility == View.GONE }
        assertEquals(State.CANCELLED, a.transfers.replayCache.last().state)
    }

    /** 15 s içinde kabul gelmeyen teklif karşıya iptalle kapatılır; karşı taraf geç kalan teklifi bırakır. */
    @Test
    fun unansweredOfferIsCancelledAtTimeout() {
        // The offer is never answered; the wait allows 20 s for the manager's timeout to fire.
        assertTrue(files.sendFile(PicProvider.picture(Random(3).nextBytes(100))))
        TestPhones.idleUntil(timeoutMs = 20_000, what = "zaman aşımı") { got.lastOrNull()?.state == State.CANCELLED }
        val id = w.sent.first { it.type == 0x50 }.payload.copyOf(4)
        // CANCEL_ERROR (1)
        assertArrayEquals(id + byteArrayOf(1), w.sent.last { it.type == 0x54 }.payload)
    }
}
