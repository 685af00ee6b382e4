package com.cysavik.laserdeck.ptt

import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.cysavik.laserdeck.ptt.modules.GpsTape
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapeJobTest {
    /** Aç, A'yı işaretle, canlı uzaklık, B → mesafe ± sigma ve yön; taze fix yok / az fix işareti düşürür; üçüncü basış siler. */
    @Test
    fun marksAandBGiveDistanceSigmaAndBearing() {
        val (ctl, svc) = TestPhones.startApp()
        val act = ctl.get()
        val lm = shadowOf(act.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(GPS_PROVIDER, true)
        val looper = shadowOf(Looper.getMainLooper())
        /** Saat 1 sn ilerler, boylamı [lon] (ekvatorda) olan bir fix gelir. */
        fun step(lon: Double?, acc: Float = 4f) {
            looper.idleFor(Duration.ofSeconds(1))
            if (lon != null) lm.simulateLocation(Location(GPS_PROVIDER).apply {
                longitude = lon; accuracy = acc
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            looper.idle()
        }
        /** İşarete basar; çekim bitene dek saniyede bir fix (ilk [n] adımda; [bad] ise önce uzak ve kaba bir fix). */
        fun mark(lon: Double, n: Int = 99, bad: Boolean = false) {
            step(lon)
            act.btnTapeMark.performClick()
            var i = 0
            while (i < 2 || svc.tape!!.state.value.phase == GpsTape.Phase.MARKING) {
                if (bad && i == 0) step(0.01, 50f) else step(lon.takeIf { i < n })
                Thread.sleep(150)
                assertTrue(++i < 60)
            }
            looper.idle()
        }
        fun out() = act.txtTapeOut.text.lines()[0]

        act.selectTab(MainActivity.Tab.MODULES)
        act.btnTapePower.performClick()
        looper.idle()
        assertEquals(act.getString(R.string.mod_tape_off), act.btnTapePower.text)
        act.btnTapeMark.performClick()
        idleUntil { out() == act.getString(R.string.mod_tape_fail_fix) }
        // Sekme değişince alıcı kapanır, geri gelince açılır.
        act.selectTab(MainActivity.Tab.RADIO)
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
        act.selectTab(MainActivity.Tab.MODULES)
        assertEquals(1, lm.getLocationUpdateListeners().size)

        mark(0.0, n = 3)
        assertEquals(act.getString(R.string.mod_tape_fail_few), out())
        mark(0.0, bad = true) // kaba doğruluklu uzak fix ortalamaya girmez
        assertEquals(act.getString(R.string.mod_tape_mark_b), act.btnTapeMark.text)
        // A: sigma = 4/√3; canlı: √(A² + 4²). B 0.0002° doğuda = 22.3 m, yön 90°.
        val sa = 4f / kotlin.math.sqrt(3f)
        step(0.0002)
        assertEquals(act.getString(R.string.mod_tape_live, 22.264f, kotlin.math.sqrt(sa * sa + 16f)), out())
        mark(0.0002)
        assertEquals(View.VISIBLE, act.rowTapeResult.visibility)
        assertEquals("22.3 m", act.txtTapeValue.text)
        assertTrue(act.txtTapeBand.text.startsWith(act.getString(R.string.mod_tape_result_band, sa * 1.4142f * 0.7f, 90f)))
        act.btnTapeMark.performClick()
        looper.idle()
        assertEquals(View.GONE, act.rowTapeResult.visibility)
        assertEquals(act.getString(R.string.mod_tape_mark_a), act.btnTapeMark.text)
    }
}
