package com.cysavik.laserdeck.ptt.geo

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Coğrafi yardımcılar. Platformsuz (saf Kotlin). Hesaplar **WGS84 elipsoidi** üzerinden.
 * Yakınsamayan vakalar için küresel (haversine) geri dönüş var.
 */
object Geodesy {

    /** Haversine geri dönüşü için ortalama küre yarıçapı [m]. */
    private const val R = 6_371_008.8

    /** WGS84 yarı-büyük (ekvator) ekseni [m]. */
    const val A = 6_378_137.0

    /** WGS84 basıklık oranı. */
    const val F = 1.0 / 298.257223563

    /** WGS84 yarı-küçük (kutup) ekseni [m] = A·(1−F). */
    val B = A * (1.0 - F)

    /** WGS84 birinci dışmerkezlilik karesi. */
    val E2 = 2 * F - F * F

    /** Bir jeodezik geçişin sonucu: [meters] uzaklık [m], [bearingDeg] 0=Kuzey, saat yönünde [0,360). */
    data class Geodesic(val meters: Double, val bearingDeg: Double)

    /**
     * Vincenty ters problemi: WGS84 elipsoidine göre iki nokta arası uzaklık + baş açısı. Iteratif;
     * 200 adımda yakınsamazsa [haversine]'e döner.
     */
    fun inverse(lat1Deg: Double, lon1Deg: Double, lat2Deg: Double, lon2Deg: Double): Geodesic {
        val phi1 = Math.toRadians(lat1Deg)
        val phi2 = Math.toRadians(lat2Deg)
        val L = Math.toRadians(lon2Deg - lon1Deg)
        /**
         * Reduced latitudes on the auxiliary sphere; all later terms use these rather than the
         * geodetic latitudes.
         */
        val U1 = atan((1.0 - F) * tan(phi1))
        val U2 = atan((1.0 - F) * tan(phi2))
        val sinU1 = sin(U1); val cosU1 = cos(U1); val sinU2 = sin(U2); val cosU2 = cos(U2)

        var lambda = L
        var converged = false
        var sinLambda = 0.0; var cosLambda = 0.0
        var sinSigma = 0.0; var cosSigma = 0.0; var sigma = 0.0
        var cos2Alpha = 0.0; var cos2SigmaM = 0.0; var sinAlpha = 0.0
        for (iter in 0 until 200) {
            sinLambda = sin(lambda); cosLambda = cos(lambda)
            val t1 = cosU2 * sinLambda
            val t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda
            sinSigma = sqrt(t1 * t1 + t2 * t2)
            // Coincident points give sinSigma zero, and the division below would produce NaN, so
            // it returns early with zero distance and bearing 0.
            if (sinSigma == 0.0) return Geodesic(0.0, 0.0) // özdeş noktalar
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
            sigma = atan2(sinSigma, cosSigma)
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
            cos2Alpha = 1.0 - sinAlpha * sinAlpha
            // cos2Alpha is zero for a path along the equator; the guard avoids dividing by zero
            // there.
            cos2SigmaM = if (cos2Alpha == 0.0) 0.0 else cosSigma - 2 * sinU1 * sinU2 / cos2Alpha
            val c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha))
            val newLambda = L + (1 - c) * F * sinAlpha * (
                sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))
            // The loop stops once lambda changes by less than 1e-12 radians between passes.
            if (abs(newLambda - lambda) < 1e-12) { converged = true; break }
            lambda = newLambda
        }
        /**
         * Nearly antipodal points can keep lambda from settling within 200 passes; the spherical
         * result is returned instead.
         */
        if (!converged) return haversine(lat1Deg, lon1Deg, lat2Deg, lon2Deg)

        /**
         * u² is cos²α times the second eccentricity squared, (A²−B²)/B².
         */
        val uSq = cos2Alpha * (A * A - B * B) / (B * B)
        val A2 = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
        val B2 = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
        val deltaSigma = B2 * sinSigma * (cos2SigmaM + B2 / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
            B2 / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)))
        val meters = B * A2 * (sigma - deltaSigma)

        /**
         * This is the initial bearing at the first point, taken from the converged lambda.
         */
        val alpha1 = atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
        /**
         * atan2 returns values in (−180, 180]; adding 360 and taking the remainder maps them into
         * [0, 360), so −90 becomes 270.
         */
        val bearing = (Math.toDegrees(alpha1) + 360.0) % 360.0
        return Geodesic(meters, bearing)
    }

    /** Küresel haversine — Vincenty yakınsamazsa geri dönüş yolu. */
    private fun haversine(lat1Deg: Double, lon1Deg: Double, lat2Deg: Double, lon2Deg: Double): Geodesic {
        val phi1 = Math.toRadians(lat1Deg)
        val phi2 = Math.toRadians(lat2Deg)
        val dPhi = phi2 - phi1
        val dLam = Math.toRadians(lon2Deg - lon1Deg)
        val a = sin(dPhi / 2).pow(2) + cos(phi1) * cos(phi2) * sin(dLam / 2).pow(2)
        // Uses the mean radius R rather than A, so this fallback distance is spherical.
        val dist = 2 * R * atan2(sqrt(a), sqrt(1 - a))
        val y = sin(dLam) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLam)
        val bearing = (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        return Geodesic(dist, bearing)
    }

    /**
     * Verilen enlemde WGS84 **meridyen** yayı uzunluğu, metre/derece (enlem derecesi başına).
     */
    fun metersPerDegreeLat(latDeg: Double): Double {
        val phi = Math.toRadians(latDeg)
        val s = sin(phi)
        // Meridian radius of curvature M = A(1−E2)/(1−E2·sin²φ)^1.5; at the equator about 110.57
        // km per degree.
        val meridianRadius = A * (1 - E2) / (1 - E2 * s * s).pow(1.5)
        return meridianRadius * Math.PI / 180.0
    }

    /**
     * Verilen enlemde WGS84 **paralel** yayı uzunluğu, metre/derece (boylam derecesi başına).
     * Kutuplara yaklaşırken cos(φ) ile sıfıra gider.
     */
    fun metersPerDegreeLon(latDeg: Double): Double {
        val phi = Math.toRadians(latDeg)
        val s = sin(phi)
        // Prime vertical radius N; multiplying by cos φ gives the radius of the parallel, about
        // 111.32 km per degree at the equator.
        val primeVerticalRadius = A / sqrt(1 - E2 * s * s)
        return primeVerticalRadius * cos(phi) * Math.PI / 180.0
    }
}
