/*
 * Holds one decoded or outgoing link frame: type, sequence number, payload.
 */
package com.cysavik.laserdeck.ptt.protocol

class LinkFrame(val type: Int, val seq: Int, val payload: ByteArray)
