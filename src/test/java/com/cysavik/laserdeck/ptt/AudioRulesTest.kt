package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.audio.PacketLossConcealer
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Kayıp kare maskeleyicisinin kuralları (8 kHz, 160 örneklik kare). */
class AudioRulesTest {
    /** 40 örnek periyotlu (200 Hz) bir ses karesi. */
    private fun tone(amp: Double) = ShortArray(160) { (amp * sin(2 * Math.PI * it / 40)).toInt().toShort() }
    private fun scaled(f: ShortArray, g: Float) = ShortArray(f.size) { (f[it] * g).toInt().toShort() }
    private fun level(f: ShortArray) = f.sumOf { abs(it.toInt()) } / f.size.toDouble()

    @Test
    fun lostFramesRepeatThePitchFadingThenTurnToComfortNoise() {
        val plc = PacketLossConcealer(8000, 160)
        // Hiç kare gelmeden kayıp: taban yok, sessizlik.
        assertArrayEquals(ShortArray(160), plc.conceal())

        val ref = tone(1000.0)
        plc.onFrame(ref)
        // Son pitch periyodu aynı fazla sürer; kazanç 1, 0.7, 0.45, 0.25, 0.1.
        for (g in floatArrayOf(1f, 0.7f, 0.45f, 0.25f, 0.1f)) assertArrayEquals(scaled(ref, g), plc.conceal())
        // Altıncı kayıp: tabana (ilk karenin düzeyinin onda biri) oturan gürültü, kopya değil.
        val noise = plc.conceal()
        val floor = level(ref) / 10
        assertTrue(level(noise) in floor / 4..floor * 4)
        assertTrue(noise.indices.any { noise[it] != scaled(ref, 0.1f)[it] })

        // İyi bir kare gelince söndürme baştan başlar.
        val next = tone(500.0)
        plc.onFrame(next)
        assertArrayEquals(next, plc.conceal())
        assertArrayEquals(scaled(next, 0.7f), plc.conceal())
    }
}
