package com.cysavik.laserdeck.ptt.call

/** Live in-call toggle flags. */
data class CallControls(val muted: Boolean = false, val speakerOn: Boolean = false)
