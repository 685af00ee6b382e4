/*
 * Re-renders the show on each clock sync emission, ignoring the emitted value.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.sync.ClockSync

internal suspend fun collectClockSync(clock: ClockSync, activity: MainActivity) {
    clock.sync.collect { activity.renderShow() }
}
