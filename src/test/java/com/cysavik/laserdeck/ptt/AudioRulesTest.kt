package com.cysavik.laserdeck.ptt

import android.media.AudioRecord
import com.cysavik.laserdeck.ptt.audio.CallAudioSession
import com.cysavik.laserdeck.ptt.audio.PacketLossConcealer
import com.cysavik.laserdeck.ptt.audio.PcmCodec
import com.cysavik.laserdeck.ptt.audio.VoiceCodec
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** Kayıp kare maskeleyicisinin ve çağrı ses oturumunun kuralları (8 kHz, 160 örneklik kare). */
@RunWith(RobolectricTestRunner::class)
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

    @After
    fun clear() = ShadowAudioRecord.clearSource()

    @Test
    fun remoteSilenceAfterSpeechEndsConcealment() {
        TestPhones.mic { it }
        val remote = CopyOnWriteArrayList<Float>()
        val s = CallAudioSession(TestPhones.app, VoiceCodec.forId(VoiceCodec.ID_PCM), {}, { _, r -> remote += r })
        s.start()
        repeat(10) { s.enqueue(PcmCodec().encode(tone(1000.0))) }
        TestPhones.idleUntil(what = "karşı ses") { remote.any { it > 0f } }
        // Karşı taraf sustu: kısa boşluk maskelenir, sonra hoparlör rahat bırakılır ve seviye 0'a iner.
        TestPhones.idleUntil(what = "sessizlik") { remote.takeLast(3).let { it.size == 3 && it.all { r -> r == 0f } } }
        s.stop()
    }

    @Test
    fun microphoneErrorsEndTheCall() {
        TestPhones.mic { AudioRecord.ERROR_DEAD_OBJECT }
        val fatal = CopyOnWriteArrayList<String>()
        val s = CallAudioSession(TestPhones.app, VoiceCodec.forId(VoiceCodec.ID_PCM), {}, onFatal = { fatal += it })
        s.start()
        TestPhones.idleUntil(what = "ölümcül hata") { fatal == listOf("mikrofon yolu durdu") }
        s.stop()
    }
}
