/*
 * Drives the nearby message board end to end on a Robolectric phone. Publishing text from the
 * Modules tab puts it in the advertiser's service data under the board UUID, heard adverts appear
 * in the activity's output, and stopping ends both advertising and scanning. A second test calls
 * the service's board object directly to check trimming, the cut at whole UTF-8 characters, that a
 * later advert replaces an earlier one, and that entries expire after 30 seconds unheard. Each
 * test shuts down the activity first and then the service.
 */
package com.cysavik.laserdeck.ptt

import android.os.Looper
import com.cysavik.laserdeck.ptt.ble.BleRadio
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardJobTest {
    /**
     * Read through the shadow so the test can inspect the registered scan callbacks after
     * publishing stops.
     */
    private val scanner get() = shadowOf(TestPhones.adapter.bluetoothLeScanner)
    /**
     * Returns the bytes of the most recent advertisement under the board UUID, or null when
     * nothing has been advertised.
     */
    private fun advertised() =
        shadowOf(TestPhones.adapter.bluetoothLeAdvertiser).lastAdvertisingData?.serviceData?.get(BleRadio.BOARD_UUID)

    @Test
    fun publishListNearbyAndStop() {
        val (controller, svc) = TestPhones.startApp()
        val act = controller.get()
        act.selectTab(MainActivity.Tab.MODULES)
        act.editBoard.setText("Toplantı 15:00")
        act.btnBoardPublish.performClick()
        // Publishing is asynchronous, so the button switching to the stop label is the signal that
        // the board is live.
        TestPhones.idleUntil(what = "yayında") { act.btnBoardPublish.text == act.getString(R.string.mod_stop_publish) }
        assertEquals("Toplantı 15:00", advertised()!!.toString(Charsets.UTF_8))
        TestPhones.idleUntil(what = "ilan başladı") { svc.radio!!.isAdvertising() }

        // Feeds a heard advert into the fake radio with the given value, payload and signal
        // strength.
        TestPhones.hearAdvert(0x7D02, "Kahve hazır".toByteArray(), -58)
        // The list line shows the text followed by the RSSI, so -58 comes back verbatim.
        TestPhones.idleUntil(what = "duyuru listede") { act.txtBoardOut.text == "› Kahve hazır  (-58 dBm)" }

        act.btnBoardPublish.performClick()
        TestPhones.idleUntil(what = "yayın durdu") { act.btnBoardPublish.text == act.getString(R.string.mod_publish) }
        assertFalse(svc.radio!!.isAdvertising())
        // No scan callbacks left means stopping also ended listening, not just advertising.
        assertTrue(scanner.scanCallbacks.isEmpty())
        controller.pause().stop().destroy()
        svc.onDestroy()
    }

    @Test
    fun textIsCutAtWholeCharactersRepeatsUpdateAndStaleOnesDrop() {
        val (controller, svc) = TestPhones.startApp()
        val board = svc.board!!
        // Whitespace-only text is refused and publish returns false.
        assertFalse(board.publish("   "))
        // İlan 24 bayt: "x" + 11 × "ğ" = 23 bayt; 2 baytlık "ü" bölünmez, dışarıda kalır.
        assertTrue(board.publish("  x" + "ğ".repeat(11) + "ü yok"))
        // Leading spaces are trimmed, and the trailing "ü yok" is lost because "ü" would take the
        // payload from 23 to 25 bytes.
        assertEquals("x" + "ğ".repeat(11), advertised()!!.toString(Charsets.UTF_8))

        TestPhones.hearAdvert(0x7D02, "ilk".toByteArray(), -70)
        TestPhones.hearAdvert(0x7D02, "ikinci".toByteArray(), -64)
        // Two adverts with the same value leave one row holding the later text.
        assertEquals(listOf("ikinci"), board.items.value.map { it.text })
        // 30 sn duyulmayan duyuru düşer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The looper was moved 31 seconds, one past the 30-second limit, so the expiry sweep
        // empties the list.
        TestPhones.idleUntil(what = "eskiyen düştü") { board.items.value.isEmpty() }
        controller.pause().stop().destroy()
        svc.onDestroy()
    }
}
