package com.cysavik.laserdeck.ptt.ranging

import android.content.Context
import kotlin.math.log10
import kotlin.math.pow

/**
 * Per-peer indicative-ranging calibration.
 *
 * Distance estimation follows a log-distance path-loss model:
 *
 *     distance = 10 ^ ((refDbm - rssi) / (10 * n))
 *
 * `refDbm` is the signal strength measured at one metre and `n` is the
 * path-loss exponent. Calibration is stored per peer, keyed by the peer address.
 */
class RangeCalibration(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Calibration(
        /** RSSI (dBm) measured at [CALIBRATION_DISTANCE_M]. */
        val refDbm: Double,
        /** Path-loss exponent. */
        val n: Double,
        /** How many samples the calibration was built from (0 = not calibrated). */
        val samples: Int,
    ) {
        // Zero samples means defaults are in use, even though refDbm and n still hold values.
        val calibrated: Boolean get() = samples > 0
    }

    /** Load the stored calibration for a peer, or the defaults if none is stored. */
    fun load(peerAddress: String?): Calibration {
        if (peerAddress == null) return Calibration(DEFAULT_REF_DBM, DEFAULT_N, 0)
        // NaN sentinel marks "no stored reference"; in that case n and count are ignored and
        // defaults returned.
        val ref = prefs.getFloat(key(peerAddress, "ref"), Float.NaN).toDouble()
        val n = prefs.getFloat(key(peerAddress, "n"), DEFAULT_N.toFloat()).toDouble()
        val samples = prefs.getInt(key(peerAddress, "count"), 0)
        return if (ref.isNaN()) Calibration(DEFAULT_REF_DBM, DEFAULT_N, 0)
        else Calibration(ref, n, samples)
    }

    /**
     * n is always stored as DEFAULT_N; only the reference level is learned per peer.
     */
    fun save(peerAddress: String, refDbm: Double, samples: Int) {
        prefs.edit()
            .putFloat(key(peerAddress, "ref"), refDbm.toFloat())
            .putFloat(key(peerAddress, "n"), DEFAULT_N.toFloat())
            .putInt(key(peerAddress, "count"), samples)
            .apply()
    }

    fun clear(peerAddress: String) {
        prefs.edit()
            .remove(key(peerAddress, "ref"))
            .remove(key(peerAddress, "n"))
            .remove(key(peerAddress, "count"))
            .apply()
    }

    /**
     * Non-alphanumerics are stripped, so "AA:BB:CC:11:22:33" becomes "AABBCC112233_ref"; addresses
     * differing only in separators share keys.
     */
    private fun key(address: String, field: String): String =
        address.filter { it.isLetterOrDigit() } + "_" + field

    /**
     * Reduce collected calibration samples to a single [refDbm] value: the mean
     * of the upper half of the sorted samples. Returns null when there are too
     * few samples or they are too spread out to trust.
     */
    fun estimateRef(samples: List<Double>): Double? {
        // At least 20 samples are required before any estimate is made.
        if (samples.size < 20) return null
        val sorted = samples.sorted()
        val p25 = sorted[sorted.size / 4]
        val p75 = sorted[sorted.size * 3 / 4]
        // Interquartile spread; with 20 samples p25 is index 5 and p75 index 15, rejected when
        // they differ by more than 8 dB.
        if (p75 - p25 > MAX_SPREAD_DB) return null
        // The upper half keeps the stronger readings, e.g. 20 samples average the top 10.
        return sorted.drop(sorted.size / 2).average()
    }

    /** Estimate distance in metres from a smoothed RSSI. */
    fun distanceFor(cal: Calibration, signalDbm: Double): Double =
        10.0.pow((cal.refDbm - signalDbm) / (10.0 * cal.n))

    /** The RSSI expected at a given distance with this calibration. */
    fun expectedDbm(cal: Calibration, meters: Double): Double =
        cal.refDbm - 10.0 * cal.n * log10(meters.coerceAtLeast(0.1))

    companion object {
        // Renaming this file name orphans every stored calibration.
        private const val PREFS = "mesafe_kalibrasyon"
        /** Distance in metres that [Calibration.refDbm] is measured at. */
        const val CALIBRATION_DISTANCE_M = 1.0

        // Default path-loss exponent.
        const val DEFAULT_N = 2.5
        // Default RSSI at 1 m.
        const val DEFAULT_REF_DBM = -55.0
        // Reject calibration when the middle-half is wider than this.
        const val MAX_SPREAD_DB = 8.0
    }
}
