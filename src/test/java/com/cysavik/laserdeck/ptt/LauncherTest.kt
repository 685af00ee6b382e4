/*
 * Starts the app as the Robolectric host does and follows the boot log until the tabs show. It
 * then draws the whole window into a PNG and prints the service log.
 */
package com.cysavik.laserdeck.ptt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Uygulamayı ev sahibinin (Robolectric) başlattığı gibi başlatır: MainActivity açılır, PttService
 * oluşturulup bağlanır, açılış günlüğü oynar ve sekmelere geçer; ekran target/ altına PNG olarak
 * yazılır, servis günlüğü basılır. Başlangıç işinin testi de budur.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {
    @Test
    fun startsToTabs() {
        // Gives the activity controller and the service it bound.
        val (controller, svc) = TestPhones.startApp()
        val activity = controller.get()
        val boot = activity.findViewById<View>(R.id.paneBoot)!!
        val bootText = activity.findViewById<android.widget.TextView>(R.id.txtBoot)!!
        // Waits until the boot log reaches the waiting line; by then it must also report one
        // device.
        TestPhones.idleUntil(what = "açılış günlüğü") { bootText.text.contains(activity.getString(R.string.boot_waiting)) }
        assertTrue(bootText.text.contains(activity.getString(R.string.boot_devices, 1)))
        // Boot must end with its pane gone and the radio pane showing.
        TestPhones.idleUntil(what = "sekmeler") { boot.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.paneRadio)!!.visibility)

        // Drawing into a bitmap needs the NATIVE graphics mode set on the class.
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/ekran.png")
        // The path is relative to the working directory; mkdirs lets the write succeed when
        // target/ does not exist yet.
        png.parentFile.mkdirs()
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran görüntüsü: ${png.absolutePath}")
        // Prints only the entries still held in the log flow's replay buffer.
        svc.logs.replayCache.forEach { println("[servis] $it") }
        // Ends the activity lifecycle so the service unbinds.
        controller.pause().stop().destroy()
    }
}
