/*
 * Checks the photo path end to end: pick, send, check, store, show. PicProvider stands in for the
 * picker's source, giving the name and size through a query and the content through a registered
 * stream. Without a link the photo button only shows a toast. Once linked, the picked image
 * travels to B, its bytes land in B's MediaStore output stream, and B's chat gets an incoming
 * message pointing at the stored URI.
 */
package com.cysavik.laserdeck.ptt

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Seçicinin verdiği görsel: ad ve boyut OpenableColumns ile, içerik kayıtlı akıştan. */
class PicProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores every argument and returns one row: the fixed name and the size of the current
     * bytes.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>("kedi.jpg", bytes.size)) }
    override fun getType(u: Uri) = "image/jpeg"
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Shared across instances; picture() sets it before anything queries, so only one picture
         * is served at a time.
         */
        var bytes = ByteArray(0)

        /** [data] içerikli bir görselin Uri'si. */
        fun picture(data: ByteArray): Uri {
            bytes = data
            // Registers the provider under the test.pics authority used by the URI below.
            Robolectric.setupContentProvider(PicProvider::class.java, "test.pics")
            val uri = Uri.parse("content://test.pics/kedi.jpg")
            // The supplier opens a new stream from data each time the URI is opened.
            shadowOf(TestPhones.app.contentResolver).registerInputStreamSupplier(uri) { data.inputStream() }
            return uri
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PhotoJobTest {
    @Test
    fun photoIsPickedSentCheckedStoredAndShownInPeersChat() {
        val (ctl, a) = TestPhones.startApp()
        val act = ctl.get()
        act.selectTab(MainActivity.Tab.CHAT)
        // With no link, the photo button must only show the no-link toast.
        act.btnPhoto.performClick()
        assertEquals(act.getString(R.string.photo_no_link), ShadowToast.getTextOfLatestToast())

        val b = TestPhones.newService()
        TestPhones.link(listener = b, caller = a)
        // The call button being enabled is used as the sign that the linked screen is up.
        TestPhones.idleUntil(what = "bağlı ekran") { act.btnCall.isEnabled }
        // A fixed seed gives the same 5,000 bytes on every run.
        val data = Random(5).nextBytes(5000)
        val uri = PicProvider.picture(data)
        // Alıcının MediaStore kaydına yazılanlar.
        val stored = ByteArrayOutputStream()
        // The URI that the receiver's first MediaStore insert is expected to get.
        val storedUri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(TestPhones.app.contentResolver).registerOutputStream(storedUri, stored)
        // Ses açıkken parçalar bekler: ilerleme satırı böylece okunur.
        a.files!!.audioActive = true
        act.btnPhoto.performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // With chunks held back, progress must show 0 along with the cancel button.
        TestPhones.idleUntil(what = "ilerleme") {
            act.rowTransfer.visibility == View.VISIBLE &&
                act.txtTransfer.text == act.getString(R.string.photo_sending, 0)
        }
        assertEquals(View.VISIBLE, act.btnTransferCancel.visibility)

        // Releasing audio lets the chunks flow to B.
        a.files!!.audioActive = false
        TestPhones.idleUntil(what = "B'nin sohbetinde foto") {
            // The stored URI must appear as an incoming attachment in B's chat.
            b.messenger!!.messages.value.any { it.attachment == storedUri.toString() && !it.outgoing }
        }
        TestPhones.idleUntil(what = "satır gizlendi") { act.rowTransfer.visibility == View.GONE }
        // B stores exactly the sent bytes through exactly one insert, named after the picked file,
        // under Pictures/LaserDeck.
        assertArrayEquals(data, stored.toByteArray())
        val values = shadowOf(TestPhones.app.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/LaserDeck", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("kedi.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    }
}
