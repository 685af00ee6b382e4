/*
 * Robolectric tests that run two services in one process, one bound to MainActivity and one bare,
 * link them through TestPhones, and check the shared clock and the timed light and audio shows.
 * Checks read the services' state flows, the activity's views and the camera and media player
 * shadows. idleUntil runs the main looper until a condition holds, so scheduled start times can
 * arrive. The local still helper waits in real time without doing that, which lets a test see
 * state before a start time is reached. Each test builds its own phones, so no state is shared
 * between tests.
 */
package com.cysavik.laserdeck.ptt

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.View
import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.cysavik.laserdeck.ptt.modules.SyncShow.Mode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric supplies the views, camera manager and media player shadows used below.
 */
@RunWith(RobolectricTestRunner::class)
class ClockShowJobTest {
    /** Hatla iki telefonun saati taze bir ofset ve doğrulukla eşitlenir; hat düşünce taze değildir. */
    @Test
    fun clocksSyncOverLinkAndForgetOnLoss() {
        // a is the service behind the activity; b has no activity and is reached only through its
        // own fields.
        val (ctl, a) = TestPhones.startApp()
        val act = ctl.get()
        val b = TestPhones.newService()
        // Before any link the clock is not fresh and the show line shows the no-link text.
        assertFalse(a.clock!!.isFresh())
        assertEquals(act.getString(R.string.mod_no_link), act.txtShowOut.text)
        // b listens and a dials; both clocks must then become fresh.
        TestPhones.link(listener = b, caller = a)
        idleUntil(what = "saat") { a.clock!!.isFresh() && b.clock!!.isFresh() }
        // Accuracy is expected never to fall below 1 ms; the second test relies on that floor when
        // the round trip measures 0.
        listOf(a, b).forEach { assertTrue(it.clock!!.sync.value.accuracyMs >= 1) }
        idleUntil { act.txtShowOut.text == act.getString(R.string.mod_show_ready) }
        // Dropping the link from A must make both clocks stale and put the no-link text back.
        act.btnDisconnect.performClick()
        idleUntil(what = "hat düştü") { !a.clock!!.isFresh() && !b.clock!!.isFresh() && act.txtShowOut.text == act.getString(R.string.mod_no_link) }
    }

    /** Ana döngünün saatini ilerletmeden (gerçek zamanla) koşulu bekler. */
    private fun still(cond: () -> Boolean) {
        // A 15 s real-time deadline; the assert fails the test instead of letting it hang.
        val end = System.currentTimeMillis() + 15_000
        // Polls every 5 ms. Nothing here idles the main looper, so only work running off the main
        // thread can make cond true.
        while (!cond()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(5) }
    }

    /** Işık gösterisi iki telefonda aynı anda başlar (fener, flaş katmanı), iki yandan ve hat düşünce durur. */
    @Test
    fun showStartsTogetherAndStopsFromEitherSide() {
        // Registers camera "0" with a flash unit, so the torch state can be asserted.
        val cam = TestPhones.app.getSystemService(CameraManager::class.java)
        shadowOf(cam).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        // The camera must exist before the app starts.
        val (ctl, a) = TestPhones.startApp()
        val act = ctl.get()
        val b = TestPhones.newService()
        // Without a link the beacon button must not start a show.
        act.selectTab(MainActivity.Tab.MODULES)
        act.btnShowBeacon.performClick()
        assertFalse(a.show!!.state.value.running) // hat yok
        TestPhones.link(listener = b, caller = a)
        // Saat durdukça ölçülen gidiş-dönüş 0: ofset tam 0, doğruluk 1 ms.
        still { a.clock!!.sync.value.accuracyMs == 1L && b.clock!!.sync.value.accuracyMs == 1L }
        // Each stop path is used once, in step with the mode order below: B stops the first show,
        // A's stop button the second, and a disconnect the third. The disconnect is used last
        // because nothing relinks afterwards.
        val stops = listOf<() -> Unit>({ b.show!!.stop() }, { act.btnShowStop.performClick() }, { act.btnDisconnect.performClick() })
        // Each button is paired with the mode it must start; the index i picks the stop path.
        listOf(act.btnShowBeacon to Mode.BEACON, act.btnShowStrobe to Mode.STROBE, act.btnShowPulse to Mode.PULSE)
            .forEachIndexed { i, (btn, mode) ->
                btn.performClick()
                // A's own state must already read running in the same step as the click.
                val mine = a.show!!.state.value
                assertEquals(mode to true, mine.mode to mine.running)
                // Saat ilerletilmeden karşıya varır: başlamaya kalan süreler doğruluk içinde aynı an.
                still { b.show!!.state.value.running }
                // Başlangıç anına dek ışık sönük kalır.
                Thread.sleep(100)
                assertFalse(shadowOf(cam).getTorchMode("0"))
                val peer = b.show!!.state.value
                assertEquals(mode, peer.mode)
                // Both phones' time-to-start must agree within the peer's accuracy, which is 1 ms
                // here.
                assertTrue(kotlin.math.abs(peer.startsInMs - mine.startsInMs) <= peer.accuracyMs)
                // Idling the looper moves the clock to the start time, which turns on both the
                // overlay and the torch.
                idleUntil(what = "flaş") { act.flashOverlay.visibility == View.VISIBLE && shadowOf(cam).getTorchMode("0") }
                // The status line starts with the mode's label; PULSE falls to the else branch.
                assertTrue(act.txtShowOut.text.startsWith(act.getString(when (mode) {
                    Mode.BEACON -> R.string.mod_beacon; Mode.STROBE -> R.string.mod_strobe; else -> R.string.mod_pulse })))
                stops[i]()
                // Both sides must stop, then the overlay hides and the torch goes off.
                idleUntil(what = "durdu") { !a.show!!.state.value.running && !b.show!!.state.value.running }
                idleUntil { act.flashOverlay.visibility == View.GONE && !shadowOf(cam).getTorchMode("0") }
            }
    }

    /** Ses gösterisi başlangıç anını bekler; süresi dolan gösteri (çalar da) durur. */
    @Test
    fun audioShowWaitsForItsStartAndEndsWithItsTime() {
        val song = Uri.parse("content://muzik/sarki.mp3")
        // Gives the song a 60,000 ms duration with no preparation delay, so it prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestPhones.app, song), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Collects every created player; a copy-on-write list because players may be created off
        // the test thread.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        val (_, a) = TestPhones.startLinked()
        still { a.clock!!.isFresh() }
        a.show!!.setAudio(song)
        // start must return true once the clock is fresh.
        assertTrue(a.show!!.start(Mode.AUDIO, 1_000))
        // null until a player for the song exists.
        fun player() = players.firstOrNull { it.sourceUri == song }?.state
        // The player prepares without the looper being idled, then stays PREPARED for 300 ms of
        // real time because the start time has not come.
        still { player() == State.PREPARED }
        Thread.sleep(300)
        assertEquals(State.PREPARED, player())
        // Idling the looper reaches the start time and the player starts.
        idleUntil(what = "çalıyor") { player() == State.STARTED }
        idleUntil(what = "bitti") { player() == State.END && !a.show!!.state.value.running }
        // Işık gösterisi de süresi dolunca kendiliğinden biter.
        assertTrue(a.show!!.start(Mode.PULSE, 300))
        idleUntil(what = "ışık bitti") { !a.show!!.state.value.running }
    }
}
