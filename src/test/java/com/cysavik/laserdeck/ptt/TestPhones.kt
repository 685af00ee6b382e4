package com.cysavik.laserdeck.ptt

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.cysavik.laserdeck.ptt.transport.BluetoothRfcommTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.CopyOnWriteArrayList
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.transport.TransportState
import java.io.InputStream
import java.time.Duration
import java.io.OutputStream
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/**
 * Testlerin ortak düzeneği: eşlenmiş cihaz, izinler, Android'in yaptığı gibi oluşturulup
 * bağlanan PttService ve iki telefonun RFCOMM soketlerini Robolectric gölgeleriyle birleştiren hat.
 */
object TestPhones {
    const val PEER_B = "AA:BB:CC:00:00:0B"
    const val PEER_A = "AA:BB:CC:00:00:0A"

    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter
        get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Radyo açık, B telefonu eşlenmiş, uygulamanın istediği izinler verilmiş. */
    fun prepareHost(): BluetoothDevice {
        // Önceki testten açık kalan telefonlar yeniden bağlanıp bu testin soketini kapmasın.
        made.forEach { it.onDestroy() }
        made.clear()
        shadowOf(adapter).setEnabled(true)
        val b = adapter.getRemoteDevice(PEER_B)
        shadowOf(b).setName("Telefon B")
        shadowOf(adapter).setBondedDevices(setOf(b))
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        return b
    }

    private val made = mutableListOf<PttService>()

    fun newService(): PttService = Robolectric.buildService(PttService::class.java).create().get().also { made += it }

    /** Android'in bağlama işini yapar: servisi oluşturur, bağlayıcısını etkinliğin bind'ına verir. */
    fun startApp(intent: Intent? = null): Pair<ActivityController<MainActivity>, PttService> {
        prepareHost()
        val svc = newService()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, PttService::class.java),
            ComponentName(app, PttService::class.java),
            svc.onBind(null),
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { controller.get().service != null }
        return controller to svc
    }

    /** Uygulama açılır, ikinci telefon dinler, uygulamanın telefonu ona bağlanır. */
    fun startLinked(): Triple<MainActivity, PttService, PttService> {
        val (controller, a) = startApp()
        val b = newService()
        link(listener = b, caller = a)
        return Triple(controller.get(), a, b)
    }

    /**
     * Ana döngüyü ve onun saatini gerçek zamanla birlikte ilerletir (IO iş parçacıkları gerçek),
     * koşul gerçekleşene dek.
     */
    fun idleUntil(timeoutMs: Long = 10_000, what: String = "koşul", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("zaman aşımı: $what")
            Thread.sleep(10)
        }
    }

    /**
     * [listener] dinler, [caller] eşlenmiş B cihazına bağlanır; iki soketin akışları birbirine
     * aktarılır. Dinleyen taraf bağlananı A adresiyle görür.
     */
    fun link(listener: PttService, caller: PttService) =
        linkBy(listener, caller, { listener.listen() }, { caller.connectTo(adapter.getRemoteDevice(PEER_B)) })

    /** [link] gibi, ama dinleme ve arama kullanıcının düğmeleriyle başlar ([listen], [dial]). */
    fun linkBy(listener: PttService, caller: PttService, listen: () -> Unit, dial: () -> Unit) {
        val device = adapter.getRemoteDevice(PEER_B)
        listen()
        val server = idleFor("dinleyen soket") { serverSocketOf(listener.transport!!) }
        // Gölge cihaz tek bir statik istemci soketi verir: bağlanan taraf da onu alır.
        val client = device.createRfcommSocketToServiceRecord(BluetoothRfcommTransport.APP_UUID)
        // Gölge soket karşı cihazını bilmez; gerçek telsizdeki gibi bağlanılan cihaz atanır.
        ReflectionHelpers.setField(client, "mDevice", device)
        dial()
        val accepted = shadowOf(server).deviceConnected(adapter.getRemoteDevice(PEER_A))
        pump(shadowOf(client).outputStreamSink, shadowOf(accepted).inputStreamFeeder)
        pump(shadowOf(accepted).outputStreamSink, shadowOf(client).inputStreamFeeder)
        idleUntil(what = "iki taraf bağlı") {
            listener.transport!!.state.value is TransportState.Connected &&
                caller.transport!!.state.value is TransportState.Connected
        }
    }

    private fun <T : Any> idleFor(what: String, get: () -> T?): T {
        var v: T? = null
        idleUntil(what = what) { v = get(); v != null }
        return v!!
    }

    private fun serverSocketOf(t: BluetoothRfcommTransport): BluetoothServerSocket? =
        BluetoothRfcommTransport::class.java.getDeclaredField("serverSocket")
            .apply { isAccessible = true }.get(t) as BluetoothServerSocket?

    /** Bir telefonun yazdığını ötekinin okuduğu akışa taşır (telsizin test yanı). */
    private fun pump(from: InputStream, to: OutputStream) {
        Thread({
            val buf = ByteArray(4096)
            runCatching {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    to.write(buf, 0, n); to.flush()
                }
            }
        }, "test-radio").apply { isDaemon = true }.start()
    }

    /** Mikrofon gerçek zamanda okunur: her kare 20 ms; [read] istenen örnek sayısına okuma sonucunu verir. */
    fun mic(read: (Int) -> Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return read(n) }
    })

    /** Yakındaki [from] telefonunun BLE ilanı (16 bit servis verisi) açık taramaların hepsine ulaşır. */
    fun hearAdvert(uuid16: Int, data: ByteArray, rssi: Int, from: String = "AA:BB:CC:00:00:0C") {
        val rec = byteArrayOf(2, 1, 6, (3 + data.size).toByte(), 0x16, uuid16.toByte(), (uuid16 shr 8).toByte()) + data
        val r = android.bluetooth.le.ScanResult(adapter.getRemoteDevice(from), android.bluetooth.le.ScanRecord.parseFromBytes(rec), rssi, 0)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, r) }
    }

    /** Radar ilanı: 4 baytlık LE token, [rssi] ile duyulur. */
    fun radarSample(token: Int, rssi: Int) = hearAdvert(0x7D01, ByteArray(4) { (token shr (8 * it)).toByte() }, rssi)
}

/**
 * İki telefonun hattı yerine küçük bir sahte: gönderileni kaydeder, açıksa karşıya iletir; gelen
 * çerçeveler toplayıcı başlamadan verilse de kaybolmaz.
 */
class TestWire : FrameTransport {
    override val state = MutableStateFlow<TransportState>(TransportState.Connected("B", TestPhones.PEER_B))
    override val incoming = MutableSharedFlow<LinkFrame>(replay = 32, extraBufferCapacity = 256)
    var peer: TestWire? = null
    @Volatile var open = true
    val sent = CopyOnWriteArrayList<LinkFrame>()
    override fun startServer() {}
    override fun send(frame: LinkFrame) {
        sent += frame
        if (open) peer?.incoming?.tryEmit(frame)
    }
    override fun sendBlocking(frame: LinkFrame, timeoutMs: Long) = true.also { send(frame) }
    override fun close() {}

    /** Tutulan çerçeveleri karşıya iletir ve hattı açar. */
    fun flush() { open = true; sent.forEach { peer!!.incoming.tryEmit(it) } }

    /** Modülün gelen çerçeve toplayıcısı başlayana dek bekler. */
    fun ready() = apply { TestPhones.idleUntil(what = "toplayıcı") { incoming.subscriptionCount.value > 0 } }
}
