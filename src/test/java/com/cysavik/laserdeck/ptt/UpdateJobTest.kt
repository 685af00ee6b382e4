/*
 * Serves the update JSON from a local HttpServer and checks MainActivity's update flow at launch.
 * A newer version shows the banner, Update opens the APK link, and dismiss hides it. Later forced
 * checks show nothing for the declined code or for an APK on another host. UpdateServer counts
 * requests in hits so tests can tell whether a check reached the network, and its body and status
 * can be swapped between checks.
 */
package com.cysavik.laserdeck.ptt

import android.content.Intent
import android.net.Uri
import android.view.View
import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Güncelleme sunucusunun yerine 127.0.0.1'de bir HTTP sunucusu; https://updates.example/ adresleri
 * ona yönlenir (URL fabrikası JVM'de bir kez kurulur, kapıyı sistem özelliğinden okur).
 */
class UpdateServer(var body: String, var status: Int = 200) {
    /**
     * Incremented on the server's thread for every request to /surum.json.
     */
    var hits = 0
    /**
     * Port 0 lets the system pick a free port; the chosen port is published through the PORT
     * property.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/surum.json") { ex ->
            hits++
            val b = body.toByteArray()
            ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
    }

    init {
        // Each new server overwrites the property, and the handler reads it on every connection,
        // so the factory installed by the first server keeps reaching the current one.
        System.setProperty(PORT, server.address.port.toString())
        // setURLStreamHandlerFactory throws if a factory is already set in this JVM; runCatching
        // swallows that for every server after the first.
        runCatching {
            URL.setURLStreamHandlerFactory { proto ->
                if (proto != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        // Any other https host fails as if there were no network.
                        if (u.host != "updates.example") throw java.io.IOException("ağ yok: ${u.host}")
                        // Keeps the path and query of the https URL and fetches them from the
                        // local server over plain http.
                        return URL("http://127.0.0.1:${System.getProperty(PORT)}${u.file}").openConnection()
                    }
                }
            }
        }
    }

    fun stop() = server.stop(0)

    companion object {
        const val PORT = "t4.update.port"
        fun json(code: Int, apk: String = "https://updates.example/ld-$code.apk") =
            """{"versionCode":$code,"versionName":"1.$code","apk":"$apk","notes":"n"}"""
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val server = UpdateServer(UpdateServer.json(2))

    @After fun end() = server.stop()

    /** Açılışta yeni sürüm bandı; Güncelle APK bağlantısını açar; Kapat o sürümü reddeder; yabancı bağlantı bir şey göstermez. */
    @Test
    fun newerVersionShowsBannerOpensApkAndDismissDeclines() {
        // Starting the app triggers the first check, which shows the banner.
        val (ctl, _) = TestPhones.startApp()
        val act = ctl.get()
        idleUntil(what = "bant") { act.bannerUpdate.visibility == View.VISIBLE }
        assertEquals(act.getString(R.string.update_available, "1.2"), act.txtUpdate.text)
        act.btnUpdate.performClick()
        val open = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://updates.example/ld-2.apk"), open.action to open.data)
        act.btnUpdateDismiss.performClick()
        assertEquals(View.GONE, act.bannerUpdate.visibility)
        // Zorlanan denetim (sürüme dokunma): reddedilen sürüm ve yabancı bağlantı yine gösterilmez.
        for (body in listOf(UpdateServer.json(2), UpdateServer.json(3, "https://evil.example/x.apk"))) {
            server.body = body
            // hits is sampled first so the wait below proves this click made a new request and is
            // not matching an old toast.
            val before = server.hits
            act.txtVersion.performClick()
            idleUntil(what = "denetim") { ShadowToast.getTextOfLatestToast() == act.getString(R.string.update_none) && server.hits > before }
            // Clears the toast so the next pass cannot match the previous one.
            ShadowToast.reset()
            assertEquals(View.GONE, act.bannerUpdate.visibility)
        }
    }
}
