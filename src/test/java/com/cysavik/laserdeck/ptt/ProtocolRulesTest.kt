/*
 * JUnit rules for link frames and text payloads, with no Android runtime. LinkProtocol.encode
 * builds the frames and FrameParser reassembles them from arbitrary chunks. The parser must skip
 * junk and drop bad frames while counting them. The text codec must keep the message id and text
 * across a frame, enforce the payload size limit and return null for an id when the payload is
 * short.
 */
package com.cysavik.laserdeck.ptt

import com.cysavik.laserdeck.ptt.protocol.FrameParser
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Hat çerçevesi ve metin yükü kuralları (Android'siz). */
class ProtocolRulesTest {
    /**
     * Encodes one frame with the given type, sequence and payload.
     */
    private fun enc(type: Int, seq: Int, p: ByteArray) = LinkProtocol.encode(LinkFrame(type, seq, p))
    /**
     * Turns ints into bytes; values above 127 wrap to negative bytes through toByte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** Çöp, CRC'si bozuk çerçeve ve uzunluğu sınır dışı başlık atlanır; parçalı gelen çerçeveler çıkar. */
    @Test
    fun parserResyncsAcrossJunkAndSplitsDroppingBadFrames() {
        val got = mutableListOf<LinkFrame>()
        val parser = FrameParser { got += it }
        // Bumps the last byte by one.
        val badCrc = enc(17, 8, bytes(4, 5)).also { it[it.size - 1] = (it.last() + 1).toByte() }
        val badHead = bytes(0xAA, 0x7E, 1, 18, 9, 0, 0x01, 0x08) // 2049 baytlık yük bildirir
        // Order: junk, good frame, corrupt frame, a stray byte, the bad header, good frame.
        val stream = bytes(0x11, 0xAA, 0x00) + enc(16, 7, bytes(1, 2, 3)) + badCrc + bytes(0xAA) + badHead +
            enc(32, 10, "merhaba".toByteArray())
        // Feeding 3 bytes at a time splits frames and headers across calls.
        stream.toList().chunked(3).forEach { parser.feed(it.toByteArray()) }
        assertEquals(listOf(16 to 7, 32 to 10), got.map { it.type to it.seq })
        assertArrayEquals("merhaba".toByteArray(), got[1].payload)
        // Only the corrupt frame and the bad header count as dropped.
        assertEquals(2L, parser.droppedFrames)
    }

    /** 2044 baytlık metin tam 2048 baytlık yük olur ve çerçeveden geçer; 2045 reddedilir; kısa yükte kimlik yok. */
    @Test
    fun textCodecLimitsAndShortPayload() {
        // "€" takes 3 bytes in UTF-8: 681 × 3 + 1 = 2044 bytes.
        val max = "€".repeat(681) + "a"
        val payload = LinkProtocol.encodeText(-5, max)
        var got: LinkFrame? = null
        // The callback runs inside feed, so got is set before the next line.
        FrameParser { got = it }.feed(enc(32, 1, payload))
        assertEquals(-5, LinkProtocol.readMsgId(got!!.payload))
        assertEquals(max, LinkProtocol.readText(got!!.payload))
        // One more byte, 2045, must be rejected.
        assertThrows(IllegalArgumentException::class.java) { LinkProtocol.encodeText(1, max + "a") }
        assertNull(LinkProtocol.readMsgId(bytes(1, 2, 3)))
    }
}
