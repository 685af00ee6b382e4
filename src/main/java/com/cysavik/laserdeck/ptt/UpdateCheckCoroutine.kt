package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.update.UpdateChecker

// Güncelleme kontrolünü çalıştırır; hata olursa null döner.
class UpdateCheckCoroutine(private val checker: UpdateChecker) {
    /**
     * Any failure, cancellation included, is swallowed, so callers treat null as both "no update"
     * and "check failed".
     */
    suspend operator fun invoke(): UpdateChecker.Update? = try {
        checker.check()
    } catch (e: Throwable) {
        null
    }
}
