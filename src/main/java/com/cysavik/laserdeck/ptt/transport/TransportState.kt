/*
 * Closed set of transport states: idle, listening, connecting to a peer, connected with an
 * address, or failed with a message.
 */
package com.cysavik.laserdeck.ptt.transport

/**
 * Transportun UI-agnostik durumu.
 */
sealed class TransportState {
    data object Idle : TransportState()
    data object Listening : TransportState()                       // karsiyan bekleniyor
    data class Connecting(val peer: String) : TransportState()
    data class Connected(val peer: String, val address: String) : TransportState()
    data class Error(val message: String) : TransportState()
}
