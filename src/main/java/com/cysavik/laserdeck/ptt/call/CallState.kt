package com.cysavik.laserdeck.ptt.call

import com.cysavik.laserdeck.ptt.audio.CallAudioSession

/**
 * Call state machine. Pure data.
 */
sealed class CallState {

    /**
     * No call in progress: no peer, no ringing.
     */
    data object Idle : CallState()

    /** Local side is placing [peer]; [remoteRinging] tells whether the remote device is ringing. */
    data class Dialing(val peer: String, val remoteRinging: Boolean) : CallState()

    /** An incoming call from [peer] is ringing here. */
    data class Incoming(val peer: String) : CallState()

    /** Talking with [peer]. */
    data class Active(
        val peer: String,
        val startedAt: Long,
        val codecId: Int,
        val effects: CallAudioSession.Effects,
    ) : CallState()

    /** Call ended for [reason]. */
    data class Ended(val reason: Reason) : CallState()

    /**
     * Says why a call reached Ended; CallState keeps no code that maps reasons to transitions.
     */
    enum class Reason { HUNG_UP, DECLINED, BUSY, NO_ANSWER, MISSED, LINK_LOST, FAILED }
}
