/*
 * Re-renders the vault whenever the entries flow emits, without reading the entries themselves.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.modules.ProximityVault

internal suspend fun collectVaultEntries(vault: ProximityVault, activity: MainActivity) {
    vault.entries.collect { activity.renderVault() }
}
