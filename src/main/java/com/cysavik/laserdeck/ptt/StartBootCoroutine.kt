/*
 * Gathers the boot-screen facts: the codec name and stored record count on the IO dispatcher,
 * Bluetooth state, paired device count and the app version. It builds a header and status lines
 * from them, then passes both to BootSequence.run with a FinishBootCallback, so the activity
 * completes its boot when the sequence ends. Each probe falls back to a default on error, so one
 * failed probe does not stop the sequence.
 */
package com.cysavik.laserdeck.ptt

import android.bluetooth.BluetoothManager

import com.cysavik.laserdeck.ptt.ui.BootSequence

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Boot ekranı için arka planda veri hazırlar ve BootSequence'i başlatır.
class StartBootCoroutine(private val sequence: BootSequence, private val activity: MainActivity) {
    suspend operator fun invoke() {
        // These two IO calls run one after the other, not in parallel, and each already returns a
        // fallback instead of throwing.
        val codecName = withContext(Dispatchers.IO) { CodecNameCoroutine()() }
        val records = withContext(Dispatchers.IO) { RecordCountCoroutine(activity)() }

        val adapter = try {
            activity.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (e: Throwable) {
            null
        }
        // A null adapter, from a missing Bluetooth service or a lookup error, counts as off and
        // gives the radio line a FAIL status.
        val btOn = adapter != null && adapter.isEnabled
        // Reading bondedDevices can throw; any error, or a null adapter, counts as zero paired
        // devices.
        val bonded = try {
            adapter?.bondedDevices?.size ?: 0
        } catch (e: Throwable) {
            0
        }
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: Throwable) {
            ""
        }

        val header = listOf(
            "LASERDECK OS $version",
            "ACMEWORKS · RF/OPTİK HAT YIĞINI",
            "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
        )
        // Every line shows " OK " except two: the radio line, which follows btOn, and the final
        // carrier line, which is shown as pending.
        val lines = listOf(
            BootSequence.Line(" OK ", activity.getString(R.string.boot_kernel), activity.getString(R.string.boot_ready)),
            BootSequence.Line(" OK ", activity.getString(R.string.boot_frame), "CRC32 · 2048B"),
            BootSequence.Line(
                if (btOn) " OK " else "FAIL",
                activity.getString(R.string.boot_radio),
                activity.getString(if (btOn) R.string.boot_on else R.string.boot_off)
            ),
            BootSequence.Line(
                " OK ",
                activity.getString(R.string.boot_paired),
                activity.getString(R.string.boot_devices, bonded)
            ),
            BootSequence.Line(" OK ", activity.getString(R.string.boot_codec), codecName),
            BootSequence.Line(
                " OK ",
                activity.getString(R.string.boot_store),
                activity.getString(R.string.boot_records, records)
            ),
            BootSequence.Line(" .. ", activity.getString(R.string.boot_carrier), activity.getString(R.string.boot_waiting))
        )
        sequence.run(header, lines, FinishBootCallback(activity))
    }
}
