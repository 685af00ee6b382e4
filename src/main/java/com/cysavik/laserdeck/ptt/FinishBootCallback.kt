package com.cysavik.laserdeck.ptt

// Boot sekansı bittiğinde activity'deki boot'u tamamlar.
class FinishBootCallback(private val activity: MainActivity) : () -> Unit {
    /**
     * Passed to BootSequence.run and called once the sequence has played through.
     */
    override fun invoke() { activity.finishBoot() }
}
