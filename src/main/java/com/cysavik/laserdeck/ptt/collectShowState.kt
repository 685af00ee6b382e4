/*
 * Re-renders the show on each show state emission, ignoring the emitted state.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.SyncShow

internal suspend fun collectShowState(show: SyncShow, activity: MainActivity) {
    show.state.collect { activity.renderShow() }
}
