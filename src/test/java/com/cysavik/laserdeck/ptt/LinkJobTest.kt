package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.transport.TransportState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkJobTest {
    @Test
    fun pingIsAnsweredWithPong() {
        val b = TestPhones.prepareHost()
        val a = TestPhones.newService()
        val c = TestPhones.newService()
        TestPhones.link(listener = a, caller = c, device = b)
        assertEquals("BAĞLI · Telefon B", PttService.stateText(c.transport!!.state.value))
        c.controller!!.sendPing()
        TestPhones.idleUntil(what = "PONG") { c.logs.replayCache.any { it.startsWith("PONG alındı") } }
    }
}
