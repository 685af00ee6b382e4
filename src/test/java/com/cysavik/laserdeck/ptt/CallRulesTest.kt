/*
 * Checks call signalling between two CallControllers wired back to back through TestWire, sharing
 * one TestScope so ring timeouts run on virtual time while other waits poll real threads. The
 * tests cover the 45-second no-answer limit, decline versus missed versus busy endings, settling
 * two calls placed at once by comparing tiebreak values, and a lost link shown on screen. Each
 * wire is made ready right after its controller is built, so both controllers see the link as up
 * before any call is placed.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.call.CallController
import com.cysavik.laserdeck.ptt.call.CallState
import com.cysavik.laserdeck.ptt.call.CallState.Reason
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.transport.TransportState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    /**
     * One virtual scheduler for both controllers lets advanceTimeBy move their timers together.
     */
    private val time = TestScope()
    private val wa = TestWire()
    /**
     * Links the two wires in both directions so frames sent by one arrive at the other.
     */
    private val wb = TestWire().also { it.peer = wa; wa.peer = it }
    private val a = CallController(TestPhones.app, wa, time).also { wa.ready() }
    private val b = CallController(TestPhones.app, wb, time).also { wb.ready() }

    /**
     * Waits until the controller's state equals s; the state's text doubles as the wait's label.
     */
    private fun until(c: CallController, s: CallState) = TestPhones.idleUntil(what = "$s") { c.state.value == s }
    private fun ringing() {
        a.placeCall()
        // Dialing with remoteRinging set means B has reported that it is ringing.
        TestPhones.idleUntil(what = "çalıyor") { (a.state.value as? CallState.Dialing)?.remoteRinging == true }
    }

    @Test
    fun noAnswerAfter45sEndsBothSides() {
        ringing()
        // 44.9 s of virtual time is still under the limit, so A keeps dialing; another 0.2 s takes
        // it to 45.1 s, past the limit.
        time.testScheduler.advanceTimeBy(44_900)
        assertTrue(a.state.value is CallState.Dialing)
        time.testScheduler.advanceTimeBy(200)
        until(a, CallState.Ended(Reason.NO_ANSWER))
        until(b, CallState.Ended(Reason.MISSED))
    }

    @Test
    fun declinedMissedAndBusy() {
        ringing()
        // Hanging up on the ringing side counts as a decline on both ends.
        b.hangUp()
        until(a, CallState.Ended(Reason.DECLINED))
        until(b, CallState.Ended(Reason.DECLINED))
        // Arayan vazgeçerse çalan tarafta cevapsız.
        ringing()
        a.hangUp()
        until(a, CallState.Ended(Reason.HUNG_UP))
        until(b, CallState.Ended(Reason.MISSED))
        // Çalarken gelen ikinci davet meşgul (0x33, neden 1) ile geri çevrilir.
        ringing()
        // A second invite frame, type 48, reaches B while it is still ringing for A.
        wb.incoming.tryEmit(LinkFrame(48, 9, byteArrayOf(1, 2, 3, 4, 1)))
        until(a, CallState.Ended(Reason.BUSY))
        // B refuses it with a type 51 frame whose only byte is reason 1, and keeps ringing for the
        // first call.
        assertArrayEquals(byteArrayOf(1), wb.sent.last { it.type == 51 }.payload)
        assertTrue(b.state.value is CallState.Incoming)
    }

    @Test
    fun simultaneousCallsAreSettledByTiebreak() {
        // With both wires closed, sends are held until flush, so each side sends its invite before
        // seeing the other's.
        wa.open = false; wb.open = false
        a.placeCall(); b.placeCall()
        TestPhones.idleUntil(what = "iki davet") { wa.sent.size == 1 && wb.sent.size == 1 }
        wa.flush(); wb.flush()
        // Davetin ilk dört baytı küçük uçtan tiebreak'tir; büyük olan aramayı sürdürür.
        fun tb(w: TestWire) = w.sent.first().payload.let {
            (it[0].toInt() and 0xFF) or ((it[1].toInt() and 0xFF) shl 8) or
                ((it[2].toInt() and 0xFF) shl 16) or (it[3].toInt() shl 24)
        }
        // The tiebreak is a signed little-endian int, so bytes 01 00 00 80 read as -2147483647 and
        // lose to any positive value; the side with the larger value keeps calling.
        val (win, lose) = if (tb(wa) > tb(wb)) a to b else b to a
        TestPhones.idleUntil(what = "çözüldü") {
            // The losing side becomes the ringing end of the winner's call instead of ending.
            lose.state.value is CallState.Incoming && (win.state.value as? CallState.Dialing)?.remoteRinging == true
        }
        lose.answer()
        // Answering on the loser leaves a single active call on both ends.
        TestPhones.idleUntil(what = "tek çağrı") { a.state.value is CallState.Active && b.state.value is CallState.Active }
    }

    @Test
    fun lostLinkEndsCallAsLinkLostOnScreen() {
        val (act, pa, pb) = TestPhones.startLinked()
        act.btnCall.performClick()
        TestPhones.idleUntil(what = "çalıyor") { act.txtCallLabel.text == act.getString(R.string.call_ringing) }
        // Disconnecting mid-ring ends A's call with LINK_LOST, shown with the link-ended label.
        act.btnDisconnect.performClick()
        TestPhones.idleUntil(what = "hat koptu") { act.txtCallLabel.text == act.getString(R.string.call_ended_link) }
        assertEquals(CallState.Ended(Reason.LINK_LOST), pa.callController!!.state.value)
    }
}
