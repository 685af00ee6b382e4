package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.cysavik.laserdeck.ptt.modules.CarrierNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarrierJobTest {
    /** Yazılan mesaj hatla karşıya geçer: TTL bir düşer, sıçrama bir artar, iletilen sayılır; çanta yeniden başlatmada kalır. */
    @Test
    fun postedParcelHopsToPeerAndSurvivesRestart() {
        val (act, a, b) = TestPhones.startLinked()
        act.selectTab(MainActivity.Tab.MODULES)
        act.editCarrier.setText("köprü yıkık")
        act.btnCarrierPost.performClick()
        assertEquals("", act.editCarrier.text.toString())
        idleUntil(what = "karşıda çanta") { b.carrier!!.items.value.isNotEmpty() }
        val p = b.carrier!!.items.value.single()
        assertEquals("köprü yıkık" to CarrierNetwork.DEFAULT_TTL - 1, p.text to p.ttl)
        assertEquals(1, p.hops)
        // İki INDEX (bağlanınca ve gönderince) çantayı iki kez yollatabilir: sayı en az 1.
        idleUntil(what = "iletilen sayısı") {
            val n = a.carrier!!.forwarded.value
            n > 0 && act.txtCarrierOut.text.toString() == "› köprü yıkık  (0↷)\n⇄ $n"
        }
        // Aynı klasörde yeni bir ağ (yeniden başlatma) çantayı okur.
        val scope = CoroutineScope(Dispatchers.IO)
        idleUntil(what = "kayıt") {
            CarrierNetwork(b.transport!!, b.filesDir, scope).items.value.any { it.id == p.id }
        }
        scope.cancel()
    }
}
