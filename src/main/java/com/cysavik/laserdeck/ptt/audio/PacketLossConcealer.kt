/*
 * Fills gaps in a stream of decoded frames. The caller passes every received frame to onFrame and
 * calls conceal once for each missing one. onFrame stores a copy of the frame, clears the gap
 * state and tracks a slowly changing noise floor. conceal first repeats the last pitch period of
 * the stored frame with falling gain, then switches to low-pass noise scaled to that floor. The
 * state is held in plain fields with no locking.
 */
package com.cysavik.laserdeck.ptt.audio

import java.util.Random
import kotlin.math.abs

/**
 * Eksik karelerde sesin birden sessizliğe düşmesi yerine **son bilinen kareyi
 * kademeli söndürerek uzatan**, uzun boşlukta ise **taban seviyesine uyumlu
 * hafif “konfor” gürültüsü** üreten basit bir maskeleyici.
 *
 * Gerçek PLC (sinyal şekli kurtarma) değildir; kayıpları yalnızca yumuşatır.
 */
class PacketLossConcealer(
    private val sampleRate: Int,
    private val frameSamples: Int,
) {
    /** Son başarılı kare — kayıpta tekrar için kullanılır. */
    private var lastFrame: ShortArray? = null
    /**
     * Counts consecutive conceal calls since the last frame. It selects the FADE entry, and once
     * it passes FADE.size it switches output to noise.
     */
    private var gapCount: Int = 0
    /**
     * Read offset within the repeated pitch period. It carries across conceal calls so that
     * consecutive concealed frames join without a jump.
     */
    private var phase: Int = 0

    /** Tekrar fazını sürdürmek için pitch tahmini (örnek). */
    private var pitchLag: Int = 0
    /**
     * At 8 kHz the search range is 20 to 133 samples, and at 16 kHz it is 40 to 266.
     */
    private val minLag: Int = sampleRate / 400   // ≤ 400 Hz
    private val maxLag: Int = sampleRate / 60    // ≥ 60 Hz

    /** Konfor gürültüsü için sabit tohumlu PRNG. */
    private val noise = Random(1L)

    /** Konfor gürültüsünün yumuşatılması için düşük-geçiren durum. */
    private var noiseState = 0f

    /** Gelen karelerin göreceli taban seviyesi. */
    private var floorLevel = 0f

    /**
     * Bir kare geldiğinde çağrılır — yerel kopyayı günceller, boşluk sayacını
     * sıfırlar ve taban seviyesini yumuşakça günceller.
     */
    fun onFrame(pcm: ShortArray) {
        if (pcm.isEmpty()) return
        lastFrame = pcm.copyOf()
        gapCount = 0
        phase = 0
        pitchLag = 0

        // Seviye tabanın altındaysa (ya da taban henüz yoksa) taban ona doğru
        // çekilir, aksi halde taban çok yavaş azalır.
        val levelNow = meanAbs(pcm)
        // Worked example: a first frame with mean level 500 sets the floor to 50. A later frame at
        // 30 pulls it to 48, while a frame at 500 only decays it to 49.95.
        floorLevel = if (levelNow < floorLevel || floorLevel == 0f) {
            0.9f * floorLevel + 0.1f * levelNow
        } else {
            floorLevel * 0.999f
        }
    }

    /**
     * Eksik bir kare için maskelenmiş sinyal üretir.
     * Üst üste çağrılabilir (N kayıp için N kez).
     *
     * İlk [FADE] kadar kayıpta [lastFrame]'in son pitch periyodunu azalan
     * kazançla tekrarlar; sonrasında (ya da önceki kare yoksa) `floorLevel`
     * genliğine uyumlu konfor gürültüsüne geçer.
     */
    fun conceal(): ShortArray {
        val out = ShortArray(frameSamples)
        val ref = lastFrame

        gapCount += 1

        // With five FADE entries, gaps one to five repeat the last frame and the sixth gap onward
        // is noise. With no stored frame, every gap is noise.
        if (ref == null || gapCount > FADE.size) {
            fillComfortNoise(out)
            return out
        }

        // Boşluk başına pitch bir kez tahmin edilir.
        if (pitchLag == 0) pitchLag = estimatePitch(ref)

        // Gap one uses gain 1.0 and gap two uses 0.7, down to 0.1 at gap five.
        val atten = FADE[gapCount - 1]
        for (i in 0 until frameSamples) {
            // Son pitch periyodunu döngüsel olarak tekrarla.
            val readIdx = (ref.size - pitchLag) + (phase % pitchLag)
            val src = if (readIdx in ref.indices) ref[readIdx].toFloat() else 0f
            out[i] = (src * atten).toInt().coerceIn(-32768, 32767).toShort()
            phase++
        }
        return out
    }

    /**
     * Filtrelenmiş beyaz gürültüyü [floorLevel] genlik bandına oturt.
     *
     * `0.85` katsayılı tek kutuplu düşük geçiren süzgeç yüksek frekansları
     * zayıflatır.
     */
    private fun fillComfortNoise(out: ShortArray) {
        // The cap of 900 limits how loud the noise can get when the floor is high.
        val target = floorLevel.coerceIn(0f, 900f)
        // Belirgin bir taban seviyesi yoksa kare sessiz (sıfır) kalır.
        if (target < 1f) return
        for (i in out.indices) {
            val n = (noise.nextFloat() * 2f - 1f)
            noiseState = noiseState * 0.85f + n * 0.53f
            out[i] = (noiseState * target * 1.5f).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /** Karenin sonundaki otokorelasyonun en yüksek olduğu gecikmeyi seçer. */
    private fun estimatePitch(pcm: ShortArray): Int {
        // Frames too short for the full search fall back to half their length, with a minimum of
        // 1. Frames of 160 or 320 samples are long enough to search.
        if (pcm.size <= maxLag + 4) return (pcm.size / 2).coerceAtLeast(1)
        var bestLag = minLag
        var bestScore = Long.MIN_VALUE
        for (lag in minLag..maxLag) {
            var dot = 0L
            // The score is the dot product of the frame with itself shifted by lag samples. The
            // highest score wins, and because the comparison is strict a tie keeps the smaller
            // lag.
            for (i in lag until pcm.size) {
                dot += pcm[i].toLong() * pcm[i - lag].toLong()
            }
            if (dot > bestScore) {
                bestScore = dot
                bestLag = lag
            }
        }
        return bestLag.coerceIn(1, pcm.size)
    }

    private fun meanAbs(pcm: ShortArray): Float {
        var s = 0L
        for (v in pcm) s += abs(v.toInt()).toLong()
        return s.toFloat() / pcm.size
    }

    /**
     * Unlike onFrame, reset forgets the stored frame, so the next conceal goes straight to noise.
     * floorLevel and the noise filter state are kept.
     */
    fun reset() {
        lastFrame = null
        gapCount = 0
        phase = 0
        pitchLag = 0
    }

    companion object {
        /**
         * Kademeli söndürme katsayıları — her ardışık kayıp için son bilinen
         * karenin kazancı. Bu kayıplardan sonra konfor gürültüsüne geçilir.
         */
        private val FADE = floatArrayOf(1.0f, 0.7f, 0.45f, 0.25f, 0.1f)
    }
}
