/*
 * Calls UpdateChecker.check directly against UpdateServer and uses hits to count how many checks
 * reached the network.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.update.UpdateChecker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val server = UpdateServer(UpdateServer.json(2))

    @After fun end() = server.stop()

    /** 6 saat içinde ikinci denetim ağa çıkmaz; başarısız çekim zamanı yazmaz; reddedilen kod ve yeni sürüm. */
    @Test
    fun intervalFailedFetchAndDeclinedCode() {
        val c = UpdateChecker(TestPhones.app)
        // A 500 answer yields null and, as the following hit counts show, does not start the
        // 6-hour interval.
        server.status = 500
        assertNull(c.check())
        server.status = 200
        assertEquals(2, c.check()?.versionCode)
        // One hit for the failed fetch and one for the success.
        assertEquals(2, server.hits)
        // Inside the interval this third check returns null without a request, so hits stays at 2.
        assertNull(c.check())
        assertEquals(2, server.hits)
        c.dismiss(2)
        // force skips the interval but still honours the declined code.
        assertNull(c.check(force = true))
        server.body = UpdateServer.json(3)
        assertEquals("1.3", c.check(force = true)?.versionName)
    }

    /** Yabancı bağlantı, eski ya da eşit sürüm, eksik alan ve bozuk gövde güncelleme vermez. */
    @Test
    fun filtersRejectBadAnswers() {
        val c = UpdateChecker(TestPhones.app)
        // Seven bad answers: a look-alike host, plain http, codes 1 and 0, a missing
        // versionName... rather, a missing apk, a missing versionName, and a non-JSON body.
        listOf(
            UpdateServer.json(5, "https://updates.example.evil/x.apk"),
            UpdateServer.json(5, "http://updates.example/x.apk"),
            UpdateServer.json(1),
            UpdateServer.json(0),
            """{"versionCode":5,"versionName":"1.5"}""",
            """{"versionCode":5,"apk":"https://updates.example/a.apk"}""",
            "<html>",
        ).forEach {
            server.body = it
            assertNull(it, c.check(force = true))
        }
        // force makes each of the seven checks fetch, so hits is exactly 7.
        assertEquals(7, server.hits)
    }
}
