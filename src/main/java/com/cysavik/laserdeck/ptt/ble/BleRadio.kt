package com.cysavik.laserdeck.ptt.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.os.SystemClock

import java.util.EnumSet

/**
 * Radar (RangingCoordinator) ve pano (BroadcastBoard) için ortak tek BLE radyosu.
 *
 * İLANLAR — her biri kendi 16 bit servis-verisi UUID'siyle, ayrı bir eski tip (legacy) ilan:
 *   radar: [RADAR_UUID] → token (u32 LE, 4 bayt)
 *   pano : [BOARD_UUID] → UTF-8 metin (en çok [BOARD_MAX_BYTES] bayt)
 *
 * TARAMA — sahiplerden ([Owner]) biri istediği sürece tek bir tarama açık kalır; sonuçlar
 * UUID'ye göre [onRadarSample] ya da [onBoardText]'e dağıtılır.
 *
 * Tüm genel çağrılar herhangi bir iş parçacığından yapılabilir (durum [lock] altında).
 * Geri çağrılar sistemin (ana) iş parçacığında gelir.
 */
class BleRadio(
    private val adapter: BluetoothAdapter,
    private val log: (String) -> Unit = {},
) {
    enum class Owner { RADAR, BOARD }

    companion object {
        val RADAR_UUID: ParcelUuid = ParcelUuid.fromString("00007d01-0000-1000-8000-00805f9b34fb")
        val BOARD_UUID: ParcelUuid = ParcelUuid.fromString("00007d02-0000-1000-8000-00805f9b34fb")

        /** 31 bayt − 3 (flags) − 4 (uzunluk, tür, 16 bit UUID) = pano metni için 24 bayt. */
        const val BOARD_MAX_BYTES = 24

        /** ADVERTISE_TX_POWER_MEDIUM ≈ −7 dBm. */
        private const val TX_POWER_DBM = -7

        /** Bu süre boyunca hiç sonuç gelmeyen tarama yeniden başlatılır (sessiz durmalara karşı). */
        private const val SCAN_STALE_MS = 15_000L

        /** Bu cihaz BLE ilanı ve taraması yapabilir mi? */
        @Suppress("DEPRECATION")
        fun supported(): Boolean {
            val a = runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull() ?: return false
            return a.isMultipleAdvertisementSupported
        }
    }

    /** Taranan her radar ilanı için: token, RSSI ve ilanın TX gücü (yoksa 127). */
    @Volatile var onRadarSample: (token: Int, rssi: Int, tx: Int) -> Unit = { _, _, _ -> }

    /** Taranan her pano ilanı için: gönderenin adresi, metin ve RSSI. */
    @Volatile var onBoardText: (address: String, text: String, rssi: Int) -> Unit = { _, _, _ -> }

    /** Bu radyonun ilan gücü (dBm). */
    val localTxPower: Int = TX_POWER_DBM

    /** Tek bir ilanın istenen ve gerçekleşen durumu. */
    private inner class Advert(val name: String, val uuid: ParcelUuid, val mode: Int) {
        var payload: ByteArray? = null          // istenen içerik; null → ilan yok
        var callback: AdvertiseCallback? = null // başlatılmış (ya da başlatılmakta olan) ilan
        var started: ByteArray? = null          // callback ile başlatılan içerik
        var live = false                        // onStartSuccess geldi
        var lastError = 0                       // aynı hatayı her kalp atışında günlüğe yazmamak için
    }

    private val lock = Any()
    private val scanOwners = EnumSet.noneOf(Owner::class.java)
    @Volatile private var scanCallback: ScanCallback? = null
    @Volatile private var lastScanActivityMs = 0L
    private val radar = Advert("radar", RADAR_UUID, AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
    private val board = Advert("pano", BOARD_UUID, AdvertiseSettings.ADVERTISE_MODE_BALANCED)

    fun setScanning(owner: Owner, on: Boolean) = synchronized(lock) {
        if (on) scanOwners.add(owner) else scanOwners.remove(owner)
        applyScan()
    }

    /** Radar token'ını ilan et; null → radar ilanını durdur. */
    fun setRadarToken(token: Int?) = synchronized(lock) {
        radar.payload = token?.let { t -> ByteArray(4) { ((t shr (8 * it)) and 0xFF).toByte() } }
        applyAdvert(radar)
    }

    /** Pano metnini ilan et (UTF-8, [BOARD_MAX_BYTES]'a sığmalı); null → pano ilanını durdur. */
    fun setBoardText(text: String?) = synchronized(lock) {
        board.payload = text?.toByteArray(Charsets.UTF_8)
        applyAdvert(board)
    }

    /** Radar döngüsünden 500 ms'de bir: durmuş taramayı ve ilanları yeniden başlatır. */
    fun heartbeat() = synchronized(lock) {
        if (scanCallback != null && SystemClock.elapsedRealtime() - lastScanActivityMs > SCAN_STALE_MS) {
            log("BLE: tarama sessiz — yeniden başlatılıyor")
            stopScan()
        }
        applyScan()
        applyAdvert(radar)
        applyAdvert(board)
    }

    fun isAdvertising(): Boolean = synchronized(lock) { radar.live || board.live }

    fun isScanning(): Boolean = scanCallback != null

    /** Tüm ilanları ve taramayı bitirir. */
    fun stop() = synchronized(lock) {
        scanOwners.clear()
        radar.payload = null
        board.payload = null
        applyScan()
        applyAdvert(radar)
        applyAdvert(board)
    }

    /* ── tarama ───────────────────────────────────────────────────────────── */

    private fun applyScan() {
        if (scanOwners.isEmpty()) {
            stopScan()
            return
        }
        if (scanCallback != null) return
        val scanner = adapter.bluetoothLeScanner ?: return // BT kapalı; kalp atışı yeniden dener
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = dispatch(this, result)

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { dispatch(this, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                synchronized(lock) { if (scanCallback === this) scanCallback = null }
                log("BLE: tarama başlamadı ($errorCode)")
            }
        }
        // Servis verisi filtresi (boş veri = yalnız UUID varlığı): ekran kapalıyken de tarama sürer.
        val filters = listOf(RADAR_UUID, BOARD_UUID).map {
            ScanFilter.Builder().setServiceData(it, ByteArray(0)).build()
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Geri çağrı startScan'dan önce kaydedilir: sonuçlar startScan içinden de gelebilir.
        scanCallback = cb
        lastScanActivityMs = SystemClock.elapsedRealtime()
        runCatching { scanner.startScan(filters, settings, cb) }.onFailure {
            scanCallback = null
            log("BLE: tarama açılamadı (${it.message})")
        }
    }

    private fun stopScan() {
        val cb = scanCallback ?: return
        scanCallback = null
        runCatching { adapter.bluetoothLeScanner?.stopScan(cb) }
    }

    private fun dispatch(cb: ScanCallback, result: ScanResult) {
        // Durdurulmuş eski bir taramadan geç gelen sonuçlar atılır.
        if (cb !== scanCallback) return
        lastScanActivityMs = SystemClock.elapsedRealtime()
        val record = result.scanRecord ?: return
        record.getServiceData(RADAR_UUID)?.let { d ->
            if (d.size >= 4) {
                val token = (0 until 4).fold(0) { acc, i -> acc or ((d[i].toInt() and 0xFF) shl (8 * i)) }
                onRadarSample(token, result.rssi, result.txPower)
            }
        }
        record.getServiceData(BOARD_UUID)?.let { d ->
            val text = String(d, Charsets.UTF_8).trim()
            if (text.isNotEmpty()) onBoardText(result.device?.address ?: "", text, result.rssi)
        }
    }

    /* ── ilanlar ──────────────────────────────────────────────────────────── */

    private fun applyAdvert(ad: Advert) {
        val payload = ad.payload
        if (payload == null) {
            stopAdvert(ad)
            return
        }
        // Aynı içerik zaten ilandaysa (ya da başlatılıyorsa) dokunma.
        if (ad.callback != null && ad.started?.contentEquals(payload) == true) return
        stopAdvert(ad)
        val advertiser = adapter.bluetoothLeAdvertiser ?: return // BT kapalı; kalp atışı yeniden dener
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(ad.mode)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceData(ad.uuid, payload)
            .build()
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                synchronized(lock) {
                    if (ad.callback !== this) return
                    ad.live = true
                    ad.lastError = 0
                }
            }

            override fun onStartFailure(errorCode: Int) {
                val report: Boolean
                synchronized(lock) {
                    if (ad.callback !== this) return
                    // callback null → bir sonraki kalp atışı yeniden dener.
                    ad.callback = null
                    ad.started = null
                    report = ad.lastError != errorCode
                    ad.lastError = errorCode
                }
                if (report) log("BLE: ${ad.name} ilanı başlamadı ($errorCode)")
            }
        }
        ad.callback = cb
        ad.started = payload
        runCatching { advertiser.startAdvertising(settings, data, cb) }.onFailure {
            ad.callback = null
            ad.started = null
            log("BLE: ${ad.name} ilanı açılamadı (${it.message})")
        }
    }

    private fun stopAdvert(ad: Advert) {
        val cb = ad.callback ?: return
        ad.callback = null
        ad.started = null
        ad.live = false
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertising(cb) }
    }
}
