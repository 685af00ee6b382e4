/*
 * A single Robolectric job test that follows one link from idle to stopped. The activity's Listen
 * button makes its service wait, a second service dials in, and the test checks that the status
 * text, the link-rule style and the foreground notification change together. A ping must bring a
 * PONG into the log. Replaying the notification's Kapat action must stop the service and drop the
 * peer's link.
 */
package com.cysavik.laserdeck.ptt

import android.app.Notification
import android.app.NotificationManager
import com.cysavik.laserdeck.ptt.transport.TransportState
import com.cysavik.laserdeck.ptt.ui.TransmissionRule.Style
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric supplies the notification manager and service shadows the test reads.
 */
@RunWith(RobolectricTestRunner::class)
class LinkJobTest {
    /** Etkinlik Dinle'ye basar, B bağlanır: durum, hat çizgisi, günlük, bildirim, PING/PONG, Kapat. */
    @Test
    fun listenLinkPingAndStopFromNotification() {
        val (ctl, svc) = TestPhones.startApp()
        val act = ctl.get()
        val peer = TestPhones.newService()
        val nm = shadowOf(TestPhones.app.getSystemService(NotificationManager::class.java))
        // Reads the view's private ruleStyle field by reflection; renaming that field breaks this
        // test.
        fun rule() = ReflectionHelpers.getField<Style>(act.viewLinkRule, "ruleStyle")
        // Text of notification id 1, or null while no such notification is posted.
        fun linkText() = nm.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Idle state: idle status text and faded rule.
        assertEquals(act.getString(R.string.status_idle), act.txtStatus.text)
        assertEquals(Style.FADED, rule())

        // The listen block runs before dial, so A is waiting before B connects; waiting shows a
        // dashed rule and the same text in the notification.
        TestPhones.linkBy(svc, peer, listen = {
            act.btnListen.performClick()
            TestPhones.idleUntil(what = "bekleniyor") { act.txtStatus.text == "BEKLENİYOR" && linkText() == "BEKLENİYOR" }
            assertEquals(Style.DASHED, rule())
        }, dial = { peer.connectTo(TestPhones.adapter.getRemoteDevice(TestPhones.PEER_B)) })
        // The connected status names the peer address, and the rule turns solid.
        TestPhones.idleUntil(what = "bağlı") { act.txtStatus.text == "BAĞLI · ${TestPhones.PEER_A}" }
        assertEquals(Style.SOLID, rule())

        // The ping goes out through the service's controller; the reply must appear in the
        // activity log.
        svc.controller!!.sendPing()
        TestPhones.idleUntil(what = "PONG günlükte") { act.txtLog.text.contains("PONG alındı") }

        // Bildirimin Kapat eylemi servise ACTION_STOP olarak döner.
        val kapat = shadowOf(svc).lastForegroundNotification.actions.single { it.title == "Kapat" }
        // Delivers the action's saved intent straight to onStartCommand, as the system would.
        svc.onStartCommand(shadowOf(kapat.actionIntent).savedIntent, 0, 2)
        // The service must stop itself, leave the foreground and reset the UI to idle; B's
        // transport must then leave the Connected state.
        TestPhones.idleUntil(what = "durdu") { shadowOf(svc).isStoppedBySelf && act.txtStatus.text == act.getString(R.string.status_idle) }
        assertEquals(Style.FADED, rule())
        assertTrue(shadowOf(svc).isForegroundStopped)
        TestPhones.idleUntil(what = "B hattı yitirdi") { peer.transport!!.state.value !is TransportState.Connected }
    }
}
