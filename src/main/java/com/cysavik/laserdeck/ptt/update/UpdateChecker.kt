/*
 * Decides whether to offer an app update by fetching a small JSON file from a fixed origin, at
 * most once per interval unless forced. check rate-limits on a stored timestamp, calls fetch,
 * parses the body, then filters the result against the installed version code and the declined
 * code that dismiss writes. Any failure yields null.
 */
package com.cysavik.laserdeck.ptt.update

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class UpdateChecker(private val context: Context) {

    data class Update(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences("guncelleme", Context.MODE_PRIVATE)

    /**
     * If the package info cannot be read, the code becomes Int.MAX_VALUE, so no update ever
     * compares as newer.
     */
    private val currentCode: Int = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
    }.getOrDefault(Int.MAX_VALUE)

    /** Kontrol intervalini dolmuşsa ve yeni sürüm varsa güncelleme döndür. */
    fun check(force: Boolean = false): Update? {
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)
        // The interval is 6 hours, or 21,600,000 ms, so a call 5 hours after the last check
        // returns null. A stored 0 lets the first unforced call go ahead.
        if (!force && now - lastCheck <= CHECK_INTERVAL_MS) return null

        val body = fetch() ?: return null
        // The timestamp is saved only after a body arrives, so a failed fetch is retried on the
        // next call.
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

        // A missing versionCode, versionName or apk field makes check return null. notes is
        // optional.
        val update = runCatching {
            val json = JSONObject(body)
            Update(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apk"),
                notes = json.optString("notes")
            )
        }.getOrNull() ?: return null

        if (update.versionCode <= currentCode) return null
        // Aynı sürüm önceden reddedildiyse tekrar sorma ("daha yeni" gelene kadar)
        val declined = prefs.getInt(KEY_DECLINED, -1)
        if (update.versionCode == declined) return null
        // Only APK links under the same origin as the JSON are returned.
        if (!update.apkUrl.startsWith(UPDATE_ORIGIN)) return null
        return update
    }

    /**
     * Keeps a single declined code, replacing any earlier one.
     */
    fun dismiss(versionCode: Int) {
        prefs.edit().putInt(KEY_DECLINED, versionCode).apply()
    }

    private fun fetch(): String? = runCatching {
        val connection = (URL(UPDATE_JSON_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 6000
            requestMethod = "GET"
            useCaches = false
            instanceFollowRedirects = true
        }
        try {
            if (connection.responseCode != 200) return@runCatching null
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var total = 0
                // Reads until the stream ends or the 8192-byte buffer is full, so at most that
                // many bytes are decoded.
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read <= 0) break
                    total += read
                }
                String(buffer, 0, total, Charsets.UTF_8)
            }
        } finally {
            runCatching { connection.disconnect() }
        }
    }.getOrNull()

    fun packageManagerAvailable(): Boolean =
        runCatching { context.packageManager != null }.getOrDefault(false)

    companion object {
        private const val UPDATE_ORIGIN = "https://updates.example/"
        private const val UPDATE_JSON_URL = UPDATE_ORIGIN + "surum.json"
        private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000 // 6 saat
        private const val KEY_LAST_CHECK = "son_kontrol"
        private const val KEY_DECLINED = "reddedilen_kod"
    }
}
