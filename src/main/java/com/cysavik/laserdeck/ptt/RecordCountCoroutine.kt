/*
 * Sums the non-blank lines across the files in filesDir/sohbet; a missing folder or any read error
 * gives 0.
 */
package com.cysavik.laserdeck.ptt

import java.io.File

// Yerel sohbet dosyalarındaki toplam kayıt sayısını sayar.
class RecordCountCoroutine(private val activity: MainActivity) {
    suspend operator fun invoke(): Int = try {
        File(activity.filesDir, "sohbet")
            .listFiles()?.sumOf { it.readLines().count { l -> l.isNotBlank() } } ?: 0
    } catch (e: Throwable) {
        0
    }
}
