package com.cysavik.laserdeck.ptt.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket

import com.cysavik.laserdeck.ptt.protocol.FrameParser
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * RFCOMM (SPP) üzerinden çift yönlü çerçeve iletişimi. Bir yazıcı iş parçacığı ve
 * bir okuyucu döngüsü kullanır; çerçeveleme
 * ([com.cysavik.laserdeck.ptt.protocol.FrameParser]) ayrıdır.
 *
 * Eşler arası kurulum: bir kullanıcı [startServer]'ı, diğeri [connect]'i çağırır.
 */
class BluetoothRfcommTransport(private val adapter: BluetoothAdapter) : FrameTransport {

    private enum class Role { SERVER, CLIENT }

    companion object {
        // Uygulamaya özel sabit UUID, böylece SDP araması/bulması tutarlı kalır.
        val APP_UUID: UUID = UUID.fromString("8b6c5e5a-3f2b-4c96-9c8e-5d2f1a6b7c01")
        const val SERVICE_NAME = "LaserDeckPTT"
        // İstemci yeniden bağlantı geri çekilmesi üst sınırı.
        private const val MAX_BACKOFF_MS = 15_000L
    }

    private val _state = MutableStateFlow<TransportState>(TransportState.Idle)
    override val state: StateFlow<TransportState> = _state

    // Yavaş bir tüketici için tampon; taşarsa en eski çerçeve atılır.
    private val _incoming = MutableSharedFlow<LinkFrame>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val incoming: SharedFlow<LinkFrame> = _incoming

    private val shouldRun = AtomicBoolean(false)
    private var supervisor: Thread? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var serverSocket: BluetoothServerSocket? = null
    @Volatile private var role: Role? = null
    // Client retry targets this.
    @Volatile private var targetDevice: BluetoothDevice? = null

    // Giden TX kuyruğu; yazıcı iş parçacığı tüketir. Boş bir dizi yazıcıyı durdurur.
    private val txQueue = LinkedBlockingQueue<ByteArray>(512)

    /**
     * Sunucu rolünü başlatır: gelen bağlantıları dinler, her bağlantı bittikten sonra yeniden dinler.
     */
    override fun startServer() {
        startLoop(Role.SERVER, null)
    }

    /**
     * Verilen cihaza bağlanır; bağlantı kurulamazsa ya da koparsa artan aralıklarla yeniden dener.
     */
    fun connect(device: BluetoothDevice) {
        startLoop(Role.CLIENT, device)
    }

    private fun startLoop(newRole: Role, device: BluetoothDevice?) {
        // Stops any running loop first, so only one supervisor and one role exist at a time.
        close()
        role = newRole
        targetDevice = device
        shouldRun.set(true)
        // The loop runs on its own thread because accept() and connect() block.
        supervisor = Thread({ supervise() }, "bt-supervisor").also { it.start() }
    }

    // Stays alive across reconnects. Server → accept in a loop; client → reconnect loop with backoff.
    // Exits once [shouldRun] is off, the backoff sleep is interrupted, or there is no target device.
    private fun supervise() {
        var consecutiveFailures = 0
        while (shouldRun.get()) {
            try {
                val link: BluetoothSocket = if (role == Role.SERVER) {
                    _state.value = TransportState.Listening
                    val server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, APP_UUID).also {
                        serverSocket = it
                    }
                    try {
                        // accept() blocks until a peer dials in, or throws once [close] closes serverSocket.
                        server.accept()
                    } finally {
                        runCatching { server.close() }
                        serverSocket = null
                    }
                } else {
                    // A client loop with no device ends instead of spinning.
                    val device = targetDevice ?: break
                    _state.value = TransportState.Connecting(device.name ?: device.address)
                    device.createRfcommSocketToServiceRecord(APP_UUID).also {
                        socket = it
                        // A socket whose connect fails is closed before the next try replaces it.
                        runCatching { it.connect() }.onFailure { e -> runCatching { it.close() }; throw e }
                    }
                }
                // Reset only after a link is made, so a dropped connection restarts backoff at 2
                // s.
                consecutiveFailures = 0
                runConnection(link)
            } catch (e: Exception) {
                // An exception after close() is the expected wakeup, not a failure, so leave
                // without backing off.
                if (!shouldRun.get()) break
            }
            if (!shouldRun.get()) break
            val delayMs = if (role == Role.CLIENT) {
                // Backoff doubles per failure and caps at 16 s before the 15 s limit: 2, 4, 8, 15,
                // 15 s.
                consecutiveFailures++
                minOf(MAX_BACKOFF_MS, 1_000L shl consecutiveFailures.coerceAtMost(4))
            } else {
                1_000L // server: brief pause before re-accepting
            }
            if (role == Role.CLIENT) {
                _state.value = TransportState.Error("Bağlantı yok — ${delayMs / 1000}s sonra yeniden denenecek")
            }
            try {
                Thread.sleep(delayMs)
            } catch (e: InterruptedException) {
                break
            }
        }
        _state.value = TransportState.Idle
    }

    // Bağlandı: bir yazıcı iş parçacığı ve burada bir okuyucu döngüsü çalıştır.
    // Soket kapandığında ya da kuyruğa boş dizi girdiğinde ikisi de durur.
    private fun runConnection(link: BluetoothSocket) {
        socket = link
        // Must clear before the new writer starts, or stale frames from the last peer would be
        // sent here.
        txQueue.clear() // önceki bağlantıdan kalan çerçeveleri at

        // A missing remote device still yields a non-null address for the Connected state.
        val peerAddress = link.remoteDevice?.address ?: "00:00:00:00:00:00"
        val peerDisplay = link.remoteDevice?.name ?: peerAddress
        _state.value = TransportState.Connected(peerDisplay, peerAddress)

        val writer = Thread({
            try {
                val out = link.outputStream
                while (true) {
                    val bytes = txQueue.take() // bloklar; boş dizi durma işaretidir
                    if (bytes.isEmpty()) break
                    out.write(bytes)
                }
            } catch (e: Exception) {
                // Soket kapandı; okuyucu da döner.
            }
        }, "bt-writer").also { it.start() }

        // tryEmit never blocks the reader; with DROP_OLDEST it drops old frames when the buffer is
        // full.
        val parser = FrameParser { frame -> _incoming.tryEmit(frame) }
        val buffer = ByteArray(4096)
        try {
            val input = link.inputStream
            while (shouldRun.get()) {
                val n = input.read(buffer)
                // A negative read means end of stream; without this the loop would spin on a
                // closed peer.
                if (n < 0) break // peer closed the stream
                parser.feed(buffer, n)
            }
        } catch (e: Exception) {
            // Soket koptu; denetçi yeniden bağlanır.
        } finally {
            runCatching { link.close() }
            socket = null
            // Clearing first ensures the empty stop marker fits in the bounded queue and is seen
            // next.
            txQueue.clear()
            txQueue.offer(ByteArray(0)) // wake + stop writer
            // Bounded wait so a writer stuck in write() cannot hang reconnection.
            runCatching { writer.join(500) }
        }
    }

    override fun send(frame: LinkFrame) {
        // Yalnız bağlıyken sıraya al; bağlı değilken çerçeve atılır.
        if (_state.value is TransportState.Connected) {
            // offer drops the frame silently when the 512-slot queue is full.
            txQueue.offer(LinkProtocol.encode(frame))
        }
    }

    /**
     * Kuyrukta yer açılana dek en çok [timeoutMs] kadar çağıranı engeller.
     * Bağlı değilse, zaman aşımında ya da kesintide false döner.
     */
    override fun sendBlocking(frame: LinkFrame, timeoutMs: Long): Boolean {
        if (_state.value !is TransportState.Connected) return false
        val bytes = LinkProtocol.encode(frame)
        // An interrupted wait is caught and reported as false rather than thrown.
        return runCatching { txQueue.offer(bytes, timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
    }

    override fun close() {
        shouldRun.set(false)
        // Closing sockets before interrupting is needed because blocking Bluetooth calls do not
        // react to interrupt.
        runCatching { serverSocket?.close() } // bekleyen accept()'i uyandırır
        serverSocket = null
        runCatching { socket?.close() } // ve aktif bağlantıyı kes
        socket = null
        txQueue.clear()
        txQueue.offer(ByteArray(0)) // wake + stop writer
        supervisor?.let {
            it.interrupt() // wake reconnect backoff sleep / accept
            // Bounded join so close() returns even if the supervisor is still inside a blocking
            // call.
            runCatching { it.join(1_000) }
        }
        supervisor = null
        // Set after join so a late Idle from the exiting supervisor cannot race with a newer
        // state.
        _state.value = TransportState.Idle
    }
}
