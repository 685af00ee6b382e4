package com.cysavik.laserdeck.ptt.ranging

// Mesafe ölçümünün başarısızlık nedeni kodları.

const val FAIL_NO_SIGNAL = "sinyal"

/**
 * These codes are compared as plain strings, so changing a value breaks any code matching on it.
 */
const val FAIL_TOO_FEW = "az"

const val FAIL_UNSTABLE = "kararsiz"
