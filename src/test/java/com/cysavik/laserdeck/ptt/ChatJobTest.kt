/*
 * Tests chat through Messenger in two ways: full app runs with MainActivity and a second service
 * linked to it, and unit runs where a Messenger is built on a TestWire with a
 * StandardTestDispatcher, so sends and received frames only proceed when the scheduler is advanced
 * by hand. The app tests cover two-way delivery with delivered marks, the grouped message
 * notification and its content intent, and refusals for no peer, blank text and length limits. The
 * unit tests cover queued, sent and delivered states, resending unacknowledged messages, dropping
 * duplicates while still acknowledging them, history kept per peer across restarts, and which
 * history keeps a message sent during a peer switch.
 */
package com.cysavik.laserdeck.ptt

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.cysavik.laserdeck.ptt.chat.ChatMessage.State
import com.cysavik.laserdeck.ptt.chat.MessageStore
import com.cysavik.laserdeck.ptt.chat.Messenger
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    /**
     * Shadow of the app's notification manager; id 2 is the notification read for messages below.
     */
    private val nm get() = shadowOf(TestPhones.app.getSystemService(NotificationManager::class.java))

    /**
     * Types into the message box and presses send, as the user would.
     */
    private fun MainActivity.type(text: String) { editMessage.setText(text); btnSend.performClick() }

    /** Listede görünen satırın meta yazısı (saat · durum). */
    private fun MainActivity.meta(pos: Int) =
        messageAdapter.getView(pos, null, listMessages).findViewById<TextView>(R.id.txtMeta)!!.text.toString()

    /** A bağlanır (Bağlan), B dinler; iki yönde sohbet, iletildi işareti ve mesaj bildirimi. */
    @Test
    fun bothPhonesChatAndNotificationOpensChat() {
        val (ctl, svc) = TestPhones.startApp()
        val act = ctl.get()
        val peer = TestPhones.newService()
        // Set before linking so B posts no notification of its own while A's is checked.
        peer.chatVisible = true // B'nin kullanıcısı sohbette; bildirimi A'nınkine karışmaz
        // B listens while A dials by picking the first listed device and pressing Connect.
        TestPhones.linkBy(peer, svc, listen = { peer.listen() }, dial = {
            act.spinnerDevices.setSelection(0)
            act.btnConnect.performClick()
        })
        act.tabChat.performClick()
        act.type("Merhaba")
        // Sending clears the input at once, before any delivery.
        assertEquals("", act.editMessage.text.toString())
        val pm = peer.messenger!!
        TestPhones.idleUntil(what = "B aldı, A'da iletildi") {
            // A marks its single message as delivered only after B's acknowledgement comes back.
            pm.messages.value.any { it.text == "Merhaba" && it.state == State.INCOMING } &&
                act.messageAdapter.count == 1 && act.meta(0).endsWith(act.getString(R.string.msg_delivered))
        }

        // Sohbet görünmezken dinleyen B yazar: son 6 metin tek bildirimde.
        act.tabRadio.performClick()
        // Seven messages from B while A shows the radio tab; each is awaited so the list grows one
        // row at a time.
        for (i in 1..7) {
            // send returns OK once a peer is bound, before delivery happens.
            assertEquals(Messenger.SendResult.OK, pm.send("m$i"))
            TestPhones.idleUntil(what = "m$i") { act.messageAdapter.count == 1 + i }
        }
        // Lines of notification 2, or null when it is not posted.
        fun lines() = nm.getNotification(2)?.extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }
        TestPhones.idleUntil(what = "bildirim") { lines()?.last() == "m7" }
        val n = nm.getNotification(2)
        // Seven messages arrived but only the last six, m2 to m7, are listed.
        assertEquals((2..7).map { "m$it" }, lines())
        assertEquals(6, n.number)
        // Delivering the content intent as a new intent opens the chat pane and cancels the
        // notification.
        ctl.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals(View.VISIBLE, act.paneChat.visibility)
        assertNull(nm.getNotification(2))
        // Sohbet açıkken bildirim yok (ikinci mesaj listelendiğinde birincinin işi bitmiştir).
        pm.send("m8"); pm.send("m9")
        // Ten rows: Merhaba, m1 to m7, m8 and m9.
        TestPhones.idleUntil(what = "m8, m9") { act.messageAdapter.count == 10 }
        assertNull(nm.getNotification(2))
    }

    /** Eş yokken reddedilir; boş yok sayılır; 800 karakter ya da 2044 bayt üstü reddedilir; sınırdaki kuyruğa girer. */
    @Test
    fun refusalsAndLimits() {
        val (ctl, svc) = TestPhones.startApp()
        val act = ctl.get()
        fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
        act.type("selam")
        // Without a bound peer sending is refused with a toast.
        assertEquals(act.getString(R.string.chat_no_peer), toast())
        // Binding a peer is enough for text to be accepted; with no link, accepted messages stay
        // queued.
        svc.messenger!!.bindPeer(TestPhones.PEER_B)
        ShadowToast.reset()
        act.type("   ")
        // Blank text is ignored with no toast at all.
        assertNull(toast())
        // 801 characters is one over the 800-character limit.
        act.type("a".repeat(801))
        assertEquals(act.getString(R.string.chat_too_long), toast())
        ShadowToast.reset()
        // "€" takes three bytes in UTF-8, so 681 × 3 + 2 = 2045 bytes, one over 2044, although
        // only 683 characters.
        act.type("€".repeat(681) + "ab") // 683 karakter, 2045 bayt
        assertEquals(act.getString(R.string.chat_too_long), toast())
        ShadowToast.reset()
        // 681 × 3 + 1 = 2044 bytes, exactly at the limit, so it is accepted.
        act.type("€".repeat(681) + "a") // 2044 bayt: kabul, hat yok → sırada
        assertNull(toast())
        TestPhones.idleUntil(what = "sırada") { act.messageAdapter.count == 1 }
        assertTrue(act.meta(0).endsWith(act.getString(R.string.msg_queued)))
    }

    /**
     * Backs both the Messenger's scope and its io dispatcher, so nothing runs until the scheduler
     * is advanced.
     */
    private val io = StandardTestDispatcher()
    /**
     * Records sent frames and lets the test inject incoming ones.
     */
    private val wire = TestWire()
    /**
     * The default store sits in directory "t" under filesDir, so a second Messenger reads what the
     * first saved; runCurrent lets its collectors start before the test acts.
     */
    private fun messenger(store: MessageStore = MessageStore(File(TestPhones.app.filesDir, "t"))) =
        Messenger(wire, store, CoroutineScope(io), io = io).also { io.scheduler.runCurrent() }
    private fun Messenger.states() = messages.value.map { it.text to it.state }
    /**
     * Emits a frame as if from the peer and runs the work it triggers.
     */
    private fun receive(f: LinkFrame) { wire.incoming.tryEmit(f); io.scheduler.runCurrent() }

    /** Sırada → gönderildi → (onayla) iletildi; onaysız mesaj gönderildi kalır ve yeniden gider. */
    @Test
    fun unackedMessageStaysSentAndIsResent() {
        val m = messenger()
        m.bindPeer(TestPhones.PEER_B)
        m.send("bir"); m.send("iki")
        // Both are still queued because the send work has not run yet.
        assertEquals(listOf("bir" to State.QUEUED, "iki" to State.QUEUED), m.states())
        io.scheduler.runCurrent()
        assertEquals(listOf("bir" to State.SENT, "iki" to State.SENT), m.states())
        // A type 33 acknowledgement for the first message's id marks only that one delivered.
        receive(LinkFrame(33, 0, LinkProtocol.encodeAck(m.messages.value[0].id)))
        assertEquals(listOf("bir" to State.DELIVERED, "iki" to State.SENT), m.states())
        // Yeniden deneme 4 s gerçek saatle ölçülür; döngünün 3 s'lik beklemesi sanal zamanda geçer.
        val end = System.currentTimeMillis() + 15_000
        // Ends after a third frame is sent or 15 s of real time; each pass moves virtual time 3 s
        // and runs due work.
        while (wire.sent.size < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            io.scheduler.advanceTimeBy(3_000); io.scheduler.runCurrent()
        }
        // Only "iki" goes out again; the acknowledged "bir" does not.
        assertEquals(listOf("bir", "iki", "iki"), wire.sent.map { LinkProtocol.readText(it.payload) })
        // A resend leaves the message at SENT.
        assertEquals(State.SENT, m.messages.value[1].state)
    }

    /** Tekrar gelen mesaj düşer (ama onaylanır); geçmiş eş başına saklanır ve yeniden başlatmada yüklenir. */
    @Test
    fun duplicatesDroppedAndHistoryPerPeerSurvivesRestart() {
        val m = messenger()
        m.bindPeer(TestPhones.PEER_B)
        // A text frame with message id 77.
        val hi = LinkFrame(32, 1, LinkProtocol.encodeText(77, "selam"))
        // The same frame twice, so the second copy is a duplicate.
        receive(hi); receive(hi)
        m.send("naber"); io.scheduler.runCurrent()
        assertEquals(listOf("selam" to State.INCOMING, "naber" to State.SENT), m.states())
        // Two type 33 frames: both copies of "selam" were acknowledged although the second was
        // dropped.
        assertEquals(2, wire.sent.count { it.type == 33 })
        m.bindPeer(TestPhones.PEER_A)
        // The newly bound peer shows its own, empty, history.
        assertEquals(emptyList<Any>(), m.states())
        m.release()
        // Waits for pending saves so the next Messenger reads finished files.
        assertTrue(m.awaitSavesForTest())

        // A new Messenger on the same store directory plays the restart.
        val m2 = messenger()
        m2.bindPeer(TestPhones.PEER_B)
        assertEquals(listOf("selam" to State.INCOMING, "naber" to State.SENT), m2.states())
        // Id 77 is found in the loaded history, so the repeat is dropped.
        receive(hi) // yüklenen geçmişteki mesaj da tekrar sayılır
        assertEquals(2, m2.messages.value.size)
    }

    /** Eş değişirken (yeni eşin geçmişi yüklenirken) gönderilen mesaj eski eşin kaydında kalır. */
    @Test
    fun messageSentWhileSwitchingPeersIsKeptInOldHistory() {
        // Kept so the test can lock on the same store object.
        val store = MessageStore(File(TestPhones.app.filesDir, "t"))
        val m = messenger(store)
        m.bindPeer(TestPhones.PEER_B)
        // Geçmiş deposu tutulur: A'nın geçmişi yüklenirken mesaj gider.
        val bind = synchronized(store) {
            thread { m.bindPeer(TestPhones.PEER_A) }.also { t ->
                while (t.state != Thread.State.BLOCKED) Thread.sleep(1)
                // Sent while the switch is stalled, so the message still belongs to B.
                m.send("arada"); io.scheduler.runCurrent()
            }
        }
        // Leaving the synchronized block released the store, letting the switch finish.
        bind.join()
        m.release()
        assertTrue(m.awaitSavesForTest())
        // The message was saved in B's history, not A's.
        assertEquals(listOf("arada"), store.load(TestPhones.PEER_B).map { it.text })
    }
}
