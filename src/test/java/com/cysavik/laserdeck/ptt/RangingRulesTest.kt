/*
 * Ranging rules at two levels. Linked-pair tests follow the radar states as the token, PTT audio,
 * permission, advertising support and link change, and cover the measurement failures for no
 * signal, unstable samples and too few samples. A plain test checks RangeCalibration's acceptance
 * of reference samples, its per-peer store and defaults, and the distance boundaries of the zones.
 */
package com.cysavik.laserdeck.ptt

import android.Manifest
import android.content.pm.PackageManager
import android.view.MotionEvent
import com.cysavik.laserdeck.ptt.ranging.FAIL_TOO_FEW
import com.cysavik.laserdeck.ptt.ranging.RangeCalibration
import com.cysavik.laserdeck.ptt.ranging.RangeEstimate
import com.cysavik.laserdeck.ptt.ranging.RangeEstimate.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RangingRulesTest {
    @Test
    fun radarStatesFollowTokenAudioPermissionSupportAndLink() {
        val p = RadarPair()
        val act = p.act
        val range = { act.txtRadarRange.text.toString() }
        // Başka token'lı ilanlar sayılmaz.
        TestPhones.idleUntil(what = "sinyal yok") {
            // Samples with another token are ignored, so the radar shows no signal.
            TestPhones.radarSample(p.token + 1, -60); range() == p.text(R.string.radar_no_signal)
        }
        p.feed(-60, "canlı") { range() == p.text(R.string.radar_range, 0.76f) }
        // Bas-konuş sürerken radar duraklar; bırakınca soğumadan sonra yeniden ölçer.
        act.btnPtt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        p.feed(-60, "duraklatıldı") { range() == p.text(R.string.radar_paused) }
        act.btnPtt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        p.feed(-60, "yeniden canlı", 15_000) { range() == p.text(R.string.radar_range, 0.76f) }

        shadowOf(TestPhones.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Denies the scan permission and reports the denial to the activity with request code 1.
        act.onRequestPermissionsResult(1, arrayOf(Manifest.permission.BLUETOOTH_SCAN), intArrayOf(PackageManager.PERMISSION_DENIED))
        TestPhones.idleUntil(what = "izin yok") { range() == p.text(R.string.radar_no_permission) }
        // Without multiple-advertisement support the radar shows unsupported; support is restored
        // before the link test.
        shadowOf(TestPhones.adapter).setIsMultipleAdvertisementSupported(false)
        TestPhones.idleUntil(what = "desteklenmiyor") { range() == p.text(R.string.radar_unsupported) }
        shadowOf(TestPhones.adapter).setIsMultipleAdvertisementSupported(true)
        act.btnDisconnect.performClick()
        // A disconnect turns the radar off and A stops advertising.
        TestPhones.idleUntil(what = "radar kapalı") { range() == p.text(R.string.radar_off) && !p.a.radio!!.isAdvertising() }
        p.close()
    }

    @Test
    fun measurementFailsWithoutSignalWithTooFewOrUnstableSamples() {
        val p = RadarPair()
        val act = p.act
        val state = { act.txtMeasureState.text.toString() }
        act.radarBlock.performClick()
        // A measurement with no samples yet fails with the no-signal state.
        act.btnMeasureRun.performClick()
        TestPhones.idleUntil(what = "sinyal yok") { state() == p.text(R.string.measure_fail_signal) }
        p.feed(-60, "canlı") {
            act.txtRadarRange.text == p.text(R.string.radar_range, 0.76f) &&
                p.b.ranging!!.estimate.value.state == RangeEstimate.State.LIVE
        }
        // B'nin penceresine örnek gelmez (ses sürerken taraması kapalı): az.
        p.b.ranging!!.startCalibration()
        p.b.ranging!!.setAudioActive(true)
        // A'ya −50 / −75 arasında sıçrayan örnekler: çeyrekler arası 25 dB, kararsız.
        act.btnMeasureCalibrate.performClick()
        var i = 0
        TestPhones.idleUntil(15_000, "kararsız") {
            TestPhones.radarSample(p.token, if (i++ % 2 == 0) -50 else -75)
            state() == p.text(R.string.measure_fail_unstable)
        }
        // B's calibration must fail as too few samples.
        TestPhones.idleUntil(what = "az") { p.b.ranging!!.measure.value.failed == FAIL_TOO_FEW }
        // A's failed calibration must not be stored.
        assertFalse(RangeCalibration(act).load(TestPhones.PEER_A).calibrated)
        p.close()
    }

    @Test
    fun calibrationReferenceAndPerPeerStore() {
        val cal = RangeCalibration(TestPhones.app)
        // 19 samples are rejected, while the 20 below are accepted.
        assertNull(cal.estimateRef(List(19) { -60.0 }))
        // 20 örnekte çeyrekler 5. ve 15. sırada: 8 dB kabul (üst yarının ortalaması), 9 dB ret.
        assertEquals(-55.0, cal.estimateRef(List(10) { -63.0 } + List(10) { -55.0 })!!, 1e-9)
        // A spread of 9 dB gives null.
        assertNull(cal.estimateRef(List(10) { -64.0 } + List(10) { -55.0 }))

        cal.save(TestPhones.PEER_A, -61.5, 40)
        // A new instance reads the saved values back, showing that the store outlives the object;
        // the default exponent stays 2.5.
        assertEquals(RangeCalibration.Calibration(-61.5, 2.5, 40), RangeCalibration(TestPhones.app).load(TestPhones.PEER_A))
        // An uncalibrated peer gets the defaults: −55 dBm reference, exponent 2.5, count 0.
        assertEquals(RangeCalibration.Calibration(-55.0, 2.5, 0), cal.load(TestPhones.PEER_B))
        // Each zone includes its lower bound: 1.5 is CLOSE, 4 is NEAR and 12 is FAR.
        assertEquals(
            listOf(Zone.CONTACT, Zone.CLOSE, Zone.CLOSE, Zone.NEAR, Zone.NEAR, Zone.FAR),
            listOf(1.49f, 1.5f, 3.99f, 4f, 11.99f, 12f).map(RangeEstimate::zoneFor),
        )
    }
}
