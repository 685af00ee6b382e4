/*
 * Runs voice calls between two linked test phones, where the first service backs MainActivity and
 * the second is driven through its call controller. The first test rings from the activity, checks
 * the ringing phone's call-category foreground notification for answer and decline intents,
 * answers, then checks codec choice, band label, timer, meters, mute and speaker before hanging up
 * from the screen. The second test rings the activity's phone and presses its notification actions
 * by handing each PendingIntent's saved intent to onStartCommand, as the system would. Waits use
 * idleUntil because state crosses threads and the link.
 */
package com.cysavik.laserdeck.ptt

import android.app.Notification
import android.app.PendingIntent
import android.view.View
import com.cysavik.laserdeck.ptt.audio.VoiceCodec
import com.cysavik.laserdeck.ptt.call.CallState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sesli çağrı ve çağrı bildirimi işleri: iki telefon, biri MainActivity'nin. */
@RunWith(RobolectricTestRunner::class)
class CallJobTest {
    /**
     * Looks up a string resource from the application context.
     */
    private fun s(id: Int) = TestPhones.app.getString(id)

    @Test
    fun callRingsAnswersTalksAndHangsUp() {
        val (act, a, b) = TestPhones.startLinked()
        val cb = b.callController!!
        act.btnCall.performClick()
        // Ringing on B's controller shows up before its notification is posted, so each is awaited
        // separately.
        TestPhones.idleUntil(what = "B çalıyor") { cb.state.value is CallState.Incoming }
        // Çalan telefonun bildirimi: yanıtla ve reddet.
        TestPhones.idleUntil(what = "çağrı bildirimi") {
            shadowOf(b).lastForegroundNotification?.category == Notification.CATEGORY_CALL
        }
        val n = shadowOf(b).lastForegroundNotification
        assertTrue(n.extras.containsKey(Notification.EXTRA_ANSWER_INTENT))
        assertTrue(n.extras.containsKey(Notification.EXTRA_DECLINE_INTENT))
        TestPhones.idleUntil(what = "A çaldırıyor") { act.txtCallLabel.text == s(R.string.call_ringing) }
        cb.answer()
        TestPhones.idleUntil(what = "iki taraf açık") {
            act.txtCallLabel.text == s(R.string.call_active) && cb.state.value is CallState.Active
        }
        // Both sides use the mask this process reports, so each must end on the codec
        // bestCallCodec picks from it.
        val best = VoiceCodec.bestCallCodec(VoiceCodec.localCallMask())
        assertEquals(best, (a.callController!!.state.value as CallState.Active).codecId)
        assertEquals(best, (cb.state.value as CallState.Active).codecId)
        // With that codec the info line is expected to start with the narrowband label.
        assertTrue(act.txtCallInfo.text.startsWith(s(R.string.call_band_narrow)))
        // A timer between 00:01 and 00:09 shows the call has run at least one second without the
        // wait taking ten.
        TestPhones.idleUntil(what = "sayaç") { act.txtCallTimer.text.matches(Regex("00:0[1-9]")) }
        assertEquals(View.VISIBLE, act.rowMeters.visibility)
        act.btnMute.performClick(); act.btnSpeaker.performClick()
        // Both buttons become selected only once the service has applied the change.
        TestPhones.idleUntil(what = "düğmeler") { act.btnMute.isSelected && act.btnSpeaker.isSelected }
        act.btnHangUp.performClick()
        TestPhones.idleUntil(what = "iki taraf kapandı") {
            // After answering, hanging up on A ends both sides with HUNG_UP.
            act.txtCallLabel.text == s(R.string.call_ended_hung_up) && cb.state.value == CallState.Ended(CallState.Reason.HUNG_UP)
        }
    }

    @Test
    fun notificationAnswerAndHangUpReachTheService() {
        val (act, a, b) = TestPhones.startLinked()
        // Here B places the call, so A is the ringing side and its notification is the one
        // pressed.
        b.callController!!.placeCall()
        TestPhones.idleUntil(what = "A çalıyor") { act.txtCallLabel.text == s(R.string.call_incoming) }
        val n = shadowOf(a).lastForegroundNotification
        // Bildirimin düğmelerinin taşıdığı niyet servise gider, Android'in yaptığı gibi.
        fun press(key: String) {
            // The double bang fails the test if the notification lacks this action.
            val pi = n.extras.getParcelable(key, PendingIntent::class.java)!!
            // The action must target the service, not an activity or broadcast.
            assertTrue(shadowOf(pi).isServiceIntent)
            a.onStartCommand(shadowOf(pi).savedIntent, 0, 1)
        }
        press(Notification.EXTRA_ANSWER_INTENT)
        TestPhones.idleUntil(what = "cevaplandı") {
            act.txtCallLabel.text == s(R.string.call_active) && b.callController!!.state.value is CallState.Active
        }
        // Once the call is active, the decline action hangs up instead of refusing, ending both
        // sides with HUNG_UP.
        press(Notification.EXTRA_DECLINE_INTENT)
        TestPhones.idleUntil(what = "kapandı") {
            act.txtCallLabel.text == s(R.string.call_ended_hung_up) &&
                b.callController!!.state.value == CallState.Ended(CallState.Reason.HUNG_UP)
        }
    }
}
