/*
 * Runs the proximity vault end to end on two phones from RadarPair. Unlock is refused while peer B
 * measures the pair as far apart and succeeds up close. A picked document is then stored
 * encrypted, listed, opened and deleted, and the opened copy is removed when the vault locks.
 */
package com.cysavik.laserdeck.ptt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.cysavik.laserdeck.ptt.ranging.RangeEstimate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultJobTest {
    @Test
    fun unlocksOnlyNearPeerThenAddListOpenDeleteAndLock() {
        val p = RadarPair()
        val act = p.act
        val out = { act.txtVaultOut.text.toString() }
        act.selectTab(MainActivity.Tab.MODULES)
        // Eş ≈12 m ötede: yarısını vermez, kasa açılamaz.
        p.feed(-90, "uzak eş") { p.b.ranging!!.estimate.value.let { it.state == RangeEstimate.State.LIVE && it.meters > 5f } }
        act.btnVaultUnlock.performClick()
        // B logs a line starting "Kasa: yakınlık" when it withholds its half, and A stays on the
        // unlocking text.
        p.feed(-90, "eş vermedi") { p.b.logs.replayCache.any { it.startsWith("Kasa: yakınlık") } }
        assertEquals(p.text(R.string.mod_vault_unlocking), out())
        act.btnVaultLock.performClick()
        // Yaklaşınca (≈1.2 m) açılır.
        p.feed(-65, "yakın eş") { p.b.ranging!!.estimate.value.meters < 5f }
        act.btnVaultUnlock.performClick()
        p.feed(-65, "kasa açık") { out() == p.text(R.string.mod_vault_unlocked, 0) }

        act.btnVaultAdd.performClick()
        // Add opens the system document picker; the test answers it with a content URI registered
        // just below.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = Uri.parse("content://belgeler/notlar.txt")
        shadowOf(act.contentResolver).registerInputStream(uri, "gizli not".byteInputStream())
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The output shows the file count, then one "›" line per file name.
        TestPhones.idleUntil(what = "listede") { out() == p.text(R.string.mod_vault_unlocked, 1) + "\n› notlar.txt" }
        val vault = p.a.vault!!
        val id = vault.entries.value.single().id
        // Reading the stored file as ISO-8859-1 maps every byte to a char, so any plaintext would
        // show up as the substring "gizli".
        assertFalse(File(act.filesDir, "kasa/$id").readText(Charsets.ISO_8859_1).contains("gizli"))
        // openFile returns a readable decrypted copy; the final check requires it to be gone once
        // the vault locks.
        val opened = vault.openFile(id)!!
        assertEquals("gizli not", opened.readText())
        vault.deleteFile(id)
        TestPhones.idleUntil(what = "silindi") { out() == p.text(R.string.mod_vault_unlocked, 0) }

        act.btnVaultLock.performClick()
        TestPhones.idleUntil(what = "kilitli") { out() == p.text(R.string.mod_vault_locked) }
        assertFalse(opened.exists())
        p.close()
    }
}
