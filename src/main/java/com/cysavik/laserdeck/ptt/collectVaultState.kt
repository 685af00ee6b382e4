/*
 * Re-renders the vault on each vault state emission, ignoring the emitted state value.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.ProximityVault

internal suspend fun collectVaultState(vault: ProximityVault, activity: MainActivity) {
    vault.state.collect { activity.renderVault() }
}
