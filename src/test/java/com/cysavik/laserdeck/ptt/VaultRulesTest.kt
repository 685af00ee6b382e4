/*
 * Runs two ProximityVault instances against each other over linked TestWires, with a TestScope
 * whose virtual clock drives the timeouts. Each Phone keeps its own shared preferences, but both
 * share the app's files directory, so B can see A's encrypted files. B gets a proximity check that
 * reads near, which lets a test make B refuse. The tests cover both sides deriving one key, the
 * 8-second denial, the 5-minute auto-lock, locking on link loss, and NO_PEER while unlinked.
 */
package com.cysavik.laserdeck.ptt

import android.content.ContextWrapper
import android.net.Uri
import com.cysavik.laserdeck.ptt.modules.ProximityVault
import com.cysavik.laserdeck.ptt.modules.ProximityVault.State
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ayrı tercihli telefon (kendi anahtar yarısı); dosya dizini ortak. */
private class Phone(val tag: String) : ContextWrapper(TestPhones.app) {
    /**
     * Appends tag to every preferences name: for phone a, a file named x becomes xa.
     */
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(name + tag, mode)
}

@RunWith(RobolectricTestRunner::class)
class VaultRulesTest {
    private val scope = TestScope()
    private val ta = TestWire()
    /**
     * Each wire delivers what it sends to the other's incoming flow.
     */
    private val tb = TestWire().also { it.peer = ta; ta.peer = it }
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Marked volatile because B's proximity lambda reads it outside the test's writes.
     */
    @Volatile private var near = true
    private val a = ProximityVault(Phone("a"), ta, scope, { logs += it })
    /**
     * Only B is given the proximity check, so B is the side that grants or withholds its half.
     */
    private val b = ProximityVault(Phone("b"), tb, scope, { logs += it }, { near })

    private fun waitFor(what: String, cond: () -> Boolean) = TestPhones.idleUntil(what = what, cond = cond)

    @Test
    fun bothSidesDeriveTheSameKeyFromTheTwoHalves() {
        a.unlock()
        waitFor("A açık") { a.state.value == State.UNLOCKED }
        val uri = Uri.parse("content://belgeler/ortak.txt")
        shadowOf(TestPhones.app.contentResolver).registerInputStream(uri, "ortak".byteInputStream())
        a.addFile(uri, "ortak.txt")
        waitFor("A listesi") { a.entries.value.size == 1 }
        // B yarıları ters sırayla birleştirir; A'nın şifrelediğini aynı anahtarla okur.
        b.unlock()
        waitFor("B okur") { b.entries.value.map { it.name } == listOf("ortak.txt") }
        assertEquals("ortak", b.openFile(b.entries.value[0].id)!!.readText())
    }

    @Test
    fun lockPathsNoPeerDeniedAutoLockAndLinkLoss() {
        // Eş uzakta: yanıt yok, 8 sn sonra reddedildi.
        near = false
        a.unlock()
        waitFor("B vermedi") { logs.any { it.startsWith("Kasa: yakınlık") } }
        // After 7.9 s of virtual time the vault is still UNLOCKING; 0.2 s more passes the 8 s
        // limit and gives DENIED.
        scope.advanceTimeBy(7_900); scope.runCurrent()
        assertEquals(State.UNLOCKING, a.state.value)
        scope.advanceTimeBy(200); scope.runCurrent()
        assertEquals(State.DENIED, a.state.value)
        // Açık kasa 5 dk sonra kendiliğinden kilitlenir.
        near = true
        a.unlock()
        waitFor("açıldı") { "Kasa açıldı" in logs }
        // At 299.9 s after unlocking it is still UNLOCKED; at 300.1 s it has locked.
        scope.advanceTimeBy(5 * 60_000 - 100); scope.runCurrent()
        assertEquals(State.UNLOCKED, a.state.value)
        scope.advanceTimeBy(200); scope.runCurrent()
        assertEquals(State.LOCKED, a.state.value)
        // Hat kopunca kilitlenir.
        a.unlock()
        waitFor("yeniden açıldı") { a.state.value == State.UNLOCKED }
        // Setting A's transport state to Idle counts as losing the link.
        ta.state.value = TransportState.Idle
        waitFor("hat koptu") { a.state.value == State.LOCKED }
        // Hat yokken açılamaz: eş yok.
        a.unlock()
        // The state is NO_PEER as soon as unlock() returns, without advancing the scope.
        assertEquals(State.NO_PEER, a.state.value)
    }
}
