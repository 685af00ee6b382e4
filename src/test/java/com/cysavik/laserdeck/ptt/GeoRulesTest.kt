/*
 * Plain JUnit checks of the geodesy and position-averaging rules, with no Android runtime.
 * Geodesy.inverse is checked against reference distances and bearings, including the
 * identical-point and near-antipodal edge cases. PositionAverager is fed a mix of valid and
 * invalid samples, and its weighted centre, scatter and sigma floor are compared with
 * hand-computed values.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.geo.Geodesy
import com.cysavik.laserdeck.ptt.geo.PositionAverager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jeodezi (Vincenty) bilinen değerlere karşı; konum ortalayıcısının ağırlığı, saçılımı ve sigma tabanı. */
class GeoRulesTest {
    /**
     * Converts degrees, minutes and seconds to decimal degrees, e.g. 37°57'3.7203" → 37 + 0.95 +
     * 0.0010334 = 37.9510334; callers negate for south or west.
     */
    private fun dms(d: Int, m: Int, s: Double) = d + m / 60.0 + s / 3600.0

    @Test
    fun inverseMatchesKnownDistancesAndBearings() {
        // Tolerances are 1 cm for distance and 1e-5 degree for bearing.
        fun check(lat1: Double, lon1: Double, lat2: Double, lon2: Double, m: Double, deg: Double) {
            val g = Geodesy.inverse(lat1, lon1, lat2, lon2)
            assertEquals(m, g.meters, 0.01)
            assertEquals(deg, g.bearingDeg, 1e-5)
        }
        check(0.0, 0.0, 1.0, 0.0, 110_574.389, 0.0) // ekvatorda 1° enlem
        check(0.0, 1.0, 0.0, 0.0, 111_319.491, 270.0) // ekvatorda 1° boylam, batıya
        // Vincenty'nin örneği: Flinders Peak → Buninyong, 54 972.271 m, 306°52'05.37".
        check(-dms(37, 57, 3.72030), dms(144, 25, 29.52440), -dms(37, 39, 10.15610), dms(143, 55, 35.38390), 54_972.271, dms(306, 52, 5.37))
        // Identical points must give exactly 0, with zero tolerance.
        assertEquals(0.0, Geodesy.inverse(41.0, 29.0, 41.0, 29.0).meters, 0.0)
        // Karşıt kutuplara yakın: yakınsamazsa küresel sonuç, NaN değil.
        assertEquals(19_950_277.3, Geodesy.inverse(0.0, 0.0, 0.5, 179.7).meters, 1.0)
    }

    @Test
    fun averagerWeightsByAccuracyAndFloorsSigma() {
        val avg = PositionAverager()
        val mLat = Geodesy.metersPerDegreeLat(0.0)
        avg.add(0.0, 0.0, 1f)
        avg.add(Double.NaN, 0.0, 1f)
        // Zero, negative and NaN accuracies must be skipped, as must the NaN latitude above; the
        // sums below hold only if two samples are kept.
        listOf(0f, -1f, Float.NaN).forEach { avg.add(1.0, 0.0, it) }
        avg.add(10 / mLat, 0.0, 2f) // 10 m kuzey, ağırlık 1/4
        // Two kept samples cannot satisfy a minimum of 3, so the result is null.
        assertNull(avg.result(3))
        val r = avg.result(2)!!
        // Weights 1/1² and 1/2² give (1·0 + 0.25·10)/1.25 = 2 m north.
        assertEquals(2.0, r.lat * mLat, 1e-6) // ağırlıklı merkez
        // Distances from the centre are 2 m and 8 m; the weighted mean square is (4 +
        // 0.25·64)/1.25 = 16, giving 4 m.
        assertEquals(4f, r.scatterM, 1e-4f)
        assertEquals(4f, r.sigmaM, 1e-4f) // saçılım > 2/√2
        avg.clear()
        repeat(5) { avg.add(0.0, 0.0, 6f) }
        // Five identical samples give zero scatter, so sigma is the floor alone, expected as 6/√3.
        assertEquals(6f / kotlin.math.sqrt(3f), avg.result(4)!!.sigmaM, 1e-4f)
    }
}
