/*
 * Runs CarrierNetwork and ClockSync against a TestWire that the test drives as the peer, emitting
 * frames on its incoming flow and reading back what was sent. The carrier test seeds the on-disk
 * file, delivers parcels with chosen TTLs and timestamps, then sends an index of ids and checks
 * which parcel goes back out. The clock test answers ClockSync's own ping with a pong whose remote
 * time is the midpoint of the round trip plus a five-second lead, so the measured offset must come
 * out near that lead. Both tests share one IO scope, cancelled after each.
 */
package com.cysavik.laserdeck.ptt

import android.os.Looper
import android.os.SystemClock
import com.cysavik.laserdeck.ptt.TestPhones.idleUntil
import com.cysavik.laserdeck.ptt.modules.CarrierNetwork
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.sync.ClockSync
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Taşıyıcı ağın TTL/süre kuralları ve saat eşitlemesinin ofset hesabı, sahte bir hat üzerinde. */
@RunWith(RobolectricTestRunner::class)
class CarrierClockRulesTest {
    /**
     * Cancelled in end so coroutines started by the objects under test stop between tests.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val wire = TestWire()

    @After fun end() = scope.cancel()

    /**
     * Writes the low n bytes of v in little-endian order; le(2, 1) gives 01 00.
     */
    private fun le(n: Int, v: Long) = ByteArray(n) { (v ushr (8 * it)).toByte() }
    /**
     * Reads a little-endian long from the first eight bytes, padding shorter arrays with zeros.
     */
    private fun rd(b: ByteArray) = b.copyOf(8).foldIndexed(0L) { i, a, x -> a or ((x.toLong() and 0xFF) shl (8 * i)) }
    /**
     * Encodes an id list as a 2-byte count followed by a 4-byte value per id, so ids(1, 2, 3) is
     * 11 bytes.
     */
    private fun ids(vararg id: Int) = le(2, id.size.toLong()) + id.fold(ByteArray(0)) { a, i -> a + le(4, i.toLong()) }
    /**
     * Builds a type 102 parcel: 4-byte id, TTL byte, a byte of 2, 8-byte timestamp, 2-byte length
     * 1 and the text "x".
     */
    private fun parcel(id: Int, ttl: Int, ts: Long = System.currentTimeMillis()) =
        LinkFrame(102, 0, le(4, id.toLong()) + byteArrayOf(ttl.toByte(), 2) + le(8, ts) + le(2, 1) + "x".toByteArray())

    @Test
    fun carrierSpendsTtlDropsExpiredAndReloadsOnlyFresh() {
        val dir = TestPhones.app.filesDir
        // One day in milliseconds, the age past which these entries are dropped.
        val day = 24 * 3600_000L
        // Entry 7 is a day and a minute old and entry 8 is ten minutes short of a day.
        File(dir, "tasiyici.jsonl").writeText(
            """{"id":7,"text":"eski","ts":${System.currentTimeMillis() - day - 60_000},"ttl":3,"hops":0,"mine":true}""" + "\n" +
                """{"id":8,"text":"yeni","ts":${System.currentTimeMillis() - day + 600_000},"ttl":3,"hops":0,"mine":true}""" + "\n",
        )
        val net = CarrierNetwork(wire, dir, scope)
        // Loading keeps only entry 8, the one younger than a day.
        assertEquals(listOf(8), net.items.value.map { it.id })
        // 1: süresi dolmuş; 2: TTL 1 gelir, 0 ile saklanır (harcanmış); 3: TTL 2 → 1; 4: TTL 9 → 6'ya kırpılır → 5.
        wire.incoming.tryEmit(parcel(1, 3, System.currentTimeMillis() - day - 1))
        listOf(2 to 1, 3 to 2, 4 to 9).forEach { (id, ttl) -> wire.incoming.tryEmit(parcel(id, ttl)) }
        // Four items means 8 from disk plus 2, 3 and 4 from the wire, with parcel 1 refused.
        idleUntil { net.items.value.size == 4 }
        assertEquals(mapOf(8 to 3, 2 to 0, 3 to 1, 4 to 5), net.items.value.associate { it.id to it.ttl })
        // Every received parcel is recorded with hops 3.
        assertTrue(net.items.value.filter { it.id != 8 }.all { it.hops == 3 })
        // After an index naming 1, 2 and 3, only parcel 3 goes out: 1 was never stored and 2 has
        // no TTL left.
        wire.incoming.tryEmit(LinkFrame(101, 0, ids(1, 2, 3)))
        idleUntil { net.forwarded.value == 1 }
        val out = wire.sent.filter { it.type == 102 }.single().payload
        // Byte 0 is the low byte of the id and byte 4 the TTL, so the sent parcel is 3 carrying
        // its stored TTL of 1.
        assertEquals(3 to 1, out[0].toInt() to out[4].toInt())
    }

    /** Test karşı telefondur: saati [ahead] ns ileride, PING'lere PONG verir. */
    @Test
    fun clockOffsetFollowsPeerClockWithinAccuracy() {
        // The peer's lead over the local clock: five seconds in nanoseconds.
        val ahead = 5_000_000_000L
        val clock = ClockSync(wire, scope)
        // A PING with t1 = 42 from the test side; ClockSync must echo 42 in its PONG.
        wire.incoming.tryEmit(LinkFrame(LinkProtocol.TYPE_CLOCK_PING, 0, le(8, 42)))
        // Waits for both ClockSync's own PING, sent because the wire is connected, and its PONG
        // reply.
        idleUntil(what = "PING, PONG") { wire.sent.map { it.type }.containsAll(listOf(LinkProtocol.TYPE_CLOCK_PING, LinkProtocol.TYPE_CLOCK_PONG)) }
        val pong = wire.sent.first { it.type == LinkProtocol.TYPE_CLOCK_PONG }.payload
        assertEquals(42L, rd(pong))
        val ping = wire.sent.first { it.type == LinkProtocol.TYPE_CLOCK_PING }.payload
        // Advances the Robolectric clock 40 ms so the round trip is not zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        val now = SystemClock.elapsedRealtimeNanos()
        // Half the round trip in whole milliseconds, truncated; a 40 ms round trip gives 20.
        val half = (now - rd(ping)) / 2_000_000 // ms
        // The remote time is the midpoint of t1 and now plus the lead, so ClockSync's offset t2 −
        // t1 − rtt/2 equals the lead up to rounding.
        wire.incoming.tryEmit(LinkFrame(LinkProtocol.TYPE_CLOCK_PONG, 0, ping + le(8, (rd(ping) + now) / 2 + ahead)))
        val end = System.currentTimeMillis() + 10_000 // saat durur: gidiş-dönüş tam now − t1
        // Polls in real time for up to 10 s because the sample is added on an IO thread.
        while (!clock.isFresh()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(5) }
        val s = clock.sync.value
        // Accuracy is rtt/2 rounded up to whole milliseconds, so it is half or half plus one.
        assertTrue(s.accuracyMs in half..half + 1)
        assertTrue(kotlin.math.abs(s.offsetNs - ahead) <= s.accuracyMs * 1_000_000)
        // remoteToLocal subtracts the offset, undoing the shift added here.
        assertEquals(1_000L, clock.remoteToLocal(1_000 + s.offsetNs))
        // 30 sn örneksiz kalınca taze değil; hat düşünce tahmin silinir.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The clock is now 31 s past the sample time, beyond the 30 s freshness window.
        assertFalse(clock.isFresh())
        wire.state.value = TransportState.Idle
        // ClockSync's state collector clears samples and the estimate on any state change.
        idleUntil { !clock.sync.value.valid }
    }
}
