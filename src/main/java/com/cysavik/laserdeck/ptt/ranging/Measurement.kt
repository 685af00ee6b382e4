package com.cysavik.laserdeck.ptt.ranging

/** Live spatial-measurement state. */
data class Measurement(
    val running: Boolean = false,
    val progress: Float = 0f,
    val calibrating: Boolean = false,
    val done: Boolean = false,
    val meters: Float = 0f,
    val low: Float = 0f,
    val high: Float = 0f,
    val calibrated: Boolean = false,
    val failed: String? = null,
)
