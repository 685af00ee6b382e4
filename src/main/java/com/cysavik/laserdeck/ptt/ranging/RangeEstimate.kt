package com.cysavik.laserdeck.ptt.ranging

/**
 * Mesafe örneklerinden çıkarılan, UI'da gösterilebilen mesafe tahmini özeti.
 */
data class RangeEstimate(
    val meters: Float = 0f,
    /** Tahmin aralığının alt sınırı (m). */
    val low: Float = 0f,
    /** Tahmin aralığının üst sınırı (m). */
    val high: Float = 0f,
    /** Yakınsama hızı, m/s. */
    val closingSpeed: Float = 0f,
    val trend: Trend = Trend.UNKNOWN,
    val zone: Zone = Zone.UNKNOWN,
    val sampleHz: Float = 0f,
    val state: State = State.OFF,
    /** Son güncellemeden bu yana geçen süre (ms). */
    val ageMs: Long = 0L,
) {
    enum class Trend { CLOSING, HOLDING, OPENING, UNKNOWN }

    /**
     * UNKNOWN is the default until a distance has been measured.
     */
    enum class Zone { CONTACT, CLOSE, NEAR, FAR, UNKNOWN }

    enum class State { OFF, UNSUPPORTED, NO_PERMISSION, LIVE, PAUSED, NO_SIGNAL }

    companion object {
        /** Mesafeden yakınlık bölgesi (< 1.5 · < 4 · < 12 · ≥ 12 m). */
        fun zoneFor(meters: Float): Zone = when {
            meters < 1.5f -> Zone.CONTACT
            meters < 4f   -> Zone.CLOSE
            meters < 12f  -> Zone.NEAR
            else          -> Zone.FAR
        }
    }
}
