package com.cysavik.laserdeck.ptt

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.cysavik.laserdeck.ptt.modules.SyncShow.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class ClockShowJobTest {
    /** Hatla iki telefonun saati taze bir ofset ve doğrulukla eşitlenir; hat düşünce taze değildir. */
    @Test
    fun clocksSyncOverLinkAndForgetOnLoss() {
        val (ctl, a) = TestPhones.startApp()
        val act = ctl.get()
        val b = TestPhones.newService()
        assertFalse(a.clock!!.isFresh())
        assertEquals(act.getString(R.string.mod_no_link), act.txtShowOut.text)
        TestPhones.link(listener = b, caller = a)
        idleUntil(what = "saat") { a.clock!!.isFresh() && b.clock!!.isFresh() }
        listOf(a, b).forEach { assertTrue(it.clock!!.sync.value.accuracyMs >= 1) }
        idleUntil { act.txtShowOut.text == act.getString(R.string.mod_show_ready) }
        act.btnDisconnect.performClick()
        idleUntil(what = "hat düştü") { !a.clock!!.isFresh() && !b.clock!!.isFresh() && act.txtShowOut.text == act.getString(R.string.mod_no_link) }
    }

    /** Ana döngünün saatini ilerletmeden (gerçek zamanla) koşulu bekler. */
    private fun still(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(5) }
    }

    /** Işık gösterisi iki telefonda aynı anda başlar (fener, flaş katmanı), iki yandan ve hat düşünce durur. */
    @Test
    fun showStartsTogetherAndStopsFromEitherSide() {
        val cam = TestPhones.app.getSystemService(CameraManager::class.java)
        shadowOf(cam).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        val (ctl, a) = TestPhones.startApp()
        val act = ctl.get()
        val b = TestPhones.newService()
        act.selectTab(MainActivity.Tab.MODULES)
        act.btnShowBeacon.performClick()
        assertFalse(a.show!!.state.value.running) // hat yok
        TestPhones.link(listener = b, caller = a)
        // Saat durdukça ölçülen gidiş-dönüş 0: ofset tam 0, doğruluk 1 ms.
        still { a.clock!!.sync.value.accuracyMs == 1L && b.clock!!.sync.value.accuracyMs == 1L }
        val stops = listOf<() -> Unit>({ b.show!!.stop() }, { act.btnShowStop.performClick() }, { act.btnDisconnect.performClick() })
        listOf(act.btnShowBeacon to Mode.BEACON, act.btnShowStrobe to Mode.STROBE, act.btnShowPulse to Mode.PULSE)
            .forEachIndexed { i, (btn, mode) ->
                btn.performClick()
                val mine = a.show!!.state.value
                assertEquals(mode to true, mine.mode to mine.running)
                // Saat ilerletilmeden karşıya varır: başlamaya kalan süreler doğruluk içinde aynı an.
                still { b.show!!.state.value.running }
                val peer = b.show!!.state.value
                assertEquals(mode, peer.mode)
                assertTrue(kotlin.math.abs(peer.startsInMs - mine.startsInMs) <= peer.accuracyMs)
                idleUntil(what = "flaş") { act.flashOverlay.visibility == View.VISIBLE && shadowOf(cam).getTorchMode("0") }
                assertTrue(act.txtShowOut.text.startsWith(act.getString(when (mode) {
                    Mode.BEACON -> R.string.mod_beacon; Mode.STROBE -> R.string.mod_strobe; else -> R.string.mod_pulse })))
                stops[i]()
                idleUntil(what = "durdu") { !a.show!!.state.value.running && !b.show!!.state.value.running }
                idleUntil { act.flashOverlay.visibility == View.GONE && !shadowOf(cam).getTorchMode("0") }
            }
    }
}
