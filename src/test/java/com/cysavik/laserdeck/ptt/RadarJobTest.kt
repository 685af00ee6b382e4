/*
 * Radar job tests between two linked services. RadarPair builds the activity's phone A, which
 * listens, and a second phone B that dials and may range. It reads the shared token from the
 * advertising data and injects RSSI samples carrying that token on every idle step. The tests
 * check the live range, the trend, the radar alpha, and one-metre calibration stored per peer and
 * then used by a measurement. Each test builds and closes its own pair.
 */
package com.cysavik.laserdeck.ptt

import android.view.View
import com.cysavik.laserdeck.ptt.ble.BleRadio
import com.cysavik.laserdeck.ptt.ranging.RangeCalibration
import com.cysavik.laserdeck.ptt.ranging.RangeEstimate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Radar düzeneği: A etkinliğin telefonu (dinler), B ikinci telefon (bağlanır, izinli). */
internal class RadarPair {
    /**
     * Starting the app and linking happen at construction.
     */
    val app = TestPhones.startApp()
    val act: MainActivity = app.first.get()
    val a = app.second
    val b = TestPhones.newService().apply { ranging!!.setPermitted(true) }
    /**
     * Positional order: a listens, b dials.
     */
    init { TestPhones.link(a, b) }

    /** El sıkışmadan sonra telsizin ilan ettiği ortak token. */
    val token: Int by lazy {
        var d: ByteArray? = null
        TestPhones.idleUntil(what = "radar ilanı") {
            d = shadowOf(TestPhones.adapter.bluetoothLeAdvertiser).lastAdvertisingData
                ?.serviceData?.get(BleRadio.RADAR_UUID)
            d != null
        }
        (0 until 4).fold(0) { acc, i -> acc or ((d!![i].toInt() and 0xFF) shl (8 * i)) }
    }

    /** Her adımda bir RSSI örneği verir, [cond] gerçekleşene dek. */
    fun feed(rssi: Int, what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) =
        TestPhones.idleUntil(timeoutMs, what) { TestPhones.radarSample(token, rssi); cond() }

    fun text(id: Int, vararg args: Any): String = act.getString(id, *args)

    /**
     * Destroys the activity and both services.
     */
    fun close() {
        app.first.pause().stop().destroy()
        a.onDestroy(); b.onDestroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class RadarJobTest {
    @Test
    fun handshakeTokenIsAdvertisedScannedAndGivesLiveRange() {
        val p = RadarPair()
        val act = p.act
        // İki telefon da ilan edilen token'lı örnekleri kabul ediyor. Kalibresiz: ref = (−7 + −7)/2 − 1 − 55 = −63 dBm, n 2.5 → −73 dBm ≈ 2.5 m.
        p.feed(-73, "canlı mesafe") {
            act.txtRadarRange.text == p.text(R.string.radar_range, 2.51f) &&
                p.b.ranging!!.estimate.value.state == RangeEstimate.State.LIVE
        }
        assertEquals(2.51f, p.b.ranging!!.estimate.value.meters, 0.01f)
        assertEquals(p.text(R.string.radar_holding), act.txtRadarTrend.text)
        // A range of 2.51 m must put the radar in the CLOSE zone, shown at alpha 0.75.
        assertEquals(0.75f, act.radar.alpha) // CLOSE bölgesi
        p.close()
    }

    @Test
    fun calibrationAtOneMetreIsStoredAndUsedByMeasurement() {
        val p = RadarPair()
        val act = p.act
        // Uncalibrated: 10^((−63 + 60)/25) = 10^−0.12 ≈ 0.76 m.
        p.feed(-60, "canlı") { act.txtRadarRange.text == p.text(R.string.radar_range, 0.76f) }
        // Tapping the radar block opens the measurement pane, which starts uncalibrated.
        act.radarBlock.performClick()
        assertEquals(View.VISIBLE, act.paneMeasure.visibility)
        assertEquals(p.text(R.string.measure_uncalibrated), act.txtMeasureState.text)

        act.btnMeasureCalibrate.performClick()
        // Measuring is disabled while calibration runs; calibration takes longer than the default
        // timeout.
        p.feed(-60, "kalibre ediliyor") { act.txtMeasureState.text == p.text(R.string.measure_calibrating) }
        assertFalse(act.btnMeasureRun.isEnabled)
        p.feed(-60, "kalibrasyon", 15_000) { act.txtMeasureState.text == p.text(R.string.measure_cal_done) }
        // Eşin (dinleyen A bağlananı A adresiyle görür) kaydı: 1 m = −60 dBm.
        val cal = RangeCalibration(act).load(TestPhones.PEER_A)
        assertTrue(cal.calibrated)
        assertEquals(-60.0, cal.refDbm, 0.01)
        // Only the peer address that was calibrated gets a stored entry.
        assertFalse(RangeCalibration(act).load(TestPhones.PEER_B).calibrated)
        // With the reference at −60 dBm, a −60 dBm sample reads 1 m.
        p.feed(-60, "kalibre radar") { act.txtRadarRange.text == p.text(R.string.radar_range, 1f) }

        act.btnMeasureRun.performClick()
        // The measurement asks the user to hold still before showing a value.
        p.feed(-60, "ölçülüyor") { act.txtMeasureState.text == p.text(R.string.measure_hold) }
        p.feed(-60, "ölçüm", 15_000) { act.txtMeasureValue.text.isNotEmpty() }
        assertEquals(p.text(R.string.radar_range, 1f), act.txtMeasureValue.text)
        // Kalibreli bant ±3.5 dB: 10^(3.5/25) ≈ 1.38.
        assertEquals(p.text(R.string.measure_band, 0.72f, 1.38f), act.txtMeasureBand.text)
        assertEquals(p.text(R.string.measure_calibrated), act.txtMeasureState.text)
        p.close()
    }
}
