package com.cysavik.laserdeck.ptt.geo

/**
 * Konum fix'lerinin doğruluğa göre **ağırlıklı ortalaması** (ağırlık 1/a²). Hesap, ilk fix'i
 * referans alan yerel düzlemde (metre) yapılır. Raporlanan σ, ağırlıklı saçılım ile
 * `medyan(a) / √min(N, N_EFF_MAX)` değerinden büyük olanıdır.
 */
class PositionAverager {

    private class Fix(val lat: Double, val lon: Double, val accuracyM: Double)

    private val fixes = ArrayList<Fix>()

    val count: Int get() = fixes.size

    /**
     * Bir fix ekler. `accuracyM` pozitif ve sonlu değilse ya da koordinatlardan biri sonlu
     * değilse fix sessizce yok sayılır.
     */
    fun add(lat: Double, lon: Double, accuracyM: Float) {
        // A zero or negative accuracy would give an infinite or meaningless weight 1/a².
        if (!accuracyM.isFinite() || accuracyM <= 0f) return
        if (!lat.isFinite() || !lon.isFinite()) return
        fixes += Fix(lat, lon, accuracyM.toDouble())
    }

    fun clear() { fixes.clear() }

    /**
     * Ağırlıklı ortalamanın sonucu (`minFixes` altında `null`). [scatterM] = ağırlıklı merkezden
     * **ağırlıklı RMS** mesafe. [medianAccuracyM] = fix doğruluklarının medyanı.
     */
    data class Result(
        val lat: Double,
        val lon: Double,
        val sigmaM: Float,
        val count: Int,
        val scatterM: Float,
        val medianAccuracyM: Float,
    )

    fun result(minFixes: Int): Result? {
        /**
         * The isEmpty check matters when minFixes is zero or less, because fixes[0] needs at least
         * one fix.
         */
        if (fixes.size < minFixes || fixes.isEmpty()) return null
        val refLat = fixes[0].lat
        val refLon = fixes[0].lon
        val mPerLat = Geodesy.metersPerDegreeLat(refLat)
        /**
         * Both scales come from the first fix's latitude, and this flat approximation holds only
         * while the fixes lie close together.
         */
        val mPerLon = Geodesy.metersPerDegreeLon(refLat)

        var sumW = 0.0 // Σ 1/a²
        var sumWX = 0.0 // Σ (x/a²)
        var sumWY = 0.0 // Σ (y/a²)

        for (f in fixes) {
            // Halving the accuracy quadruples the weight; for example a = 5 m gives w = 0.04.
            val w = 1.0 / (f.accuracyM * f.accuracyM)
            val x = (f.lon - refLon) * mPerLon  // X düzlemde (sağa)
            val y = (f.lat - refLat) * mPerLat  // Y düzlemde (yukarı)
            sumW += w; sumWX += w * x; sumWY += w * y
        }

        // Ağırlıklı merkez (referansa göre, metre).
        val cx = sumWX / sumW
        val cy = sumWY / sumW

        // Ağırlıklı merkezden ağırlıklı RMS mesafe.
        var sumWR2 = 0.0
        for (f in fixes) {
            val w = 1.0 / (f.accuracyM * f.accuracyM)
            val dx = (f.lon - refLon) * mPerLon - cx
            val dy = (f.lat - refLat) * mPerLat - cy
            sumWR2 += w * (dx * dx + dy * dy)
        }
        val scatter = Math.sqrt(sumWR2 / sumW)

        // medyan(a)/√min(N, N_EFF_MAX): σ için alt sınır.
        val aSorted = fixes.map { it.accuracyM }.sorted()
        /**
         * For an even count this takes the upper of the two middle values, so four fixes use
         * aSorted[2].
         */
        val medianA = aSorted[aSorted.size / 2]
        /**
         * With N_EFF_MAX 3, ten fixes of median 6 m give a floor of 6/√3 ≈ 3.46 m, so adding more
         * fixes never lowers sigma below it.
         */
        val sigCap = medianA / Math.sqrt(minOf(fixes.size, N_EFF_MAX).toDouble())

        /**
         * Sigma is the larger of the floor and the scatter, so tightly clustered fixes cannot
         * report a precision better than the floor.
         */
        val sigma = maxOf(sigCap, scatter)
        return Result(
            lat = refLat + cy / mPerLat,
            lon = refLon + cx / mPerLon,
            sigmaM = sigma.toFloat(),
            count = fixes.size,
            scatterM = scatter.toFloat(),
            medianAccuracyM = medianA.toFloat(),
        )
    }

    companion object {
        /** Medyan doğruluğun bölündüğü en büyük etkin fix sayısı. */
        const val N_EFF_MAX = 3
    }
}
