/*
 * Runs the activity's refreshPtt on each tape state emission, ignoring the value.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.GpsTape

internal suspend fun collectTapeState(tape: GpsTape, activity: MainActivity) {
    tape.state.collect { activity.refreshPtt() }
}
