package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.audio.AmrCodec

// Boot sekansındaki "AMR codec" satırı için kullanılan codec adını suspend
// lambda olarak tutar.
class CodecNameCoroutine {
    /**
     * Any failure while reading codec support falls back to the narrow-band label.
     */
    suspend operator fun invoke(): String = try {
        if (AmrCodec.wideBandSupported) "AMR-WB 16kHz" else "AMR-NB 8kHz"
    } catch (e: Throwable) {
        "AMR-NB 8kHz"
    }
}
