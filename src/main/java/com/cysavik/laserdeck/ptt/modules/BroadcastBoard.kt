package com.cysavik.laserdeck.ptt.modules

import android.os.SystemClock

import com.cysavik.laserdeck.ptt.ble.BleRadio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Duyuru Panosu.
 *
 * Kısa bir metin BLE ilanıyla ([BleRadio.setBoardText]) çevreye yayınlanır; link gerekmez.
 * Yayın sürerken tarama da açıktır, böylece yakındaki telefonların duyuruları listelenir.
 * Aynı adresten yeniden duyulan duyuru güncellenir; [STALE_MS] boyunca duyulmayan listeden düşer.
 */
class BroadcastBoard(
    private val radio: BleRadio,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    /** lastSeenMs: SystemClock.elapsedRealtime() cinsinden son duyulma anı. */
    data class Announcement(val address: String, val text: String, val rssi: Int, val lastSeenMs: Long)

    companion object {
        private const val STALE_MS = 30_000L
        private const val PRUNE_PERIOD_MS = 1_000L
    }

    private val lock = Any()
    private val heard = HashMap<String, Announcement>()

    private val _items = MutableStateFlow<List<Announcement>>(emptyList())
    val items: StateFlow<List<Announcement>> = _items

    /** Yayınlanan metin; yayın yoksa boş. */
    private val _publishing = MutableStateFlow("")
    val publishing: StateFlow<String> = _publishing

    private val pruneJob: Job

    init {
        radio.onBoardText = { address, text, rssi -> onHeard(address, text, rssi) }
        // Duyulmayan duyurular yeni ilan gelmese de zamanla düşsün.
        pruneJob = scope.launch {
            while (isActive) {
                delay(PRUNE_PERIOD_MS)
                publishList()
            }
        }
    }

    /**
     * Metni yayınla: kırpılır, ilana sığacak kadarı (UTF-8, karakter bölünmeden) alınır.
     * Boş metin → false.
     */
    fun publish(text: String): Boolean {
        val fitted = fit(text.trim(), BleRadio.BOARD_MAX_BYTES).trimEnd()
        if (fitted.isEmpty()) return false
        radio.setBoardText(fitted)
        radio.setScanning(BleRadio.Owner.BOARD, true)
        _publishing.value = fitted
        log("Pano: yayında — \"$fitted\"")
        return true
    }

    fun stopPublishing() {
        radio.setBoardText(null)
        radio.setScanning(BleRadio.Owner.BOARD, false)
        if (_publishing.value.isNotEmpty()) log("Pano: yayın durdu")
        _publishing.value = ""
    }

    fun release() {
        pruneJob.cancel()
        radio.setBoardText(null)
        radio.setScanning(BleRadio.Owner.BOARD, false)
        _publishing.value = ""
    }

    private fun onHeard(address: String, text: String, rssi: Int) {
        synchronized(lock) {
            heard[address] = Announcement(address, text, rssi, SystemClock.elapsedRealtime())
        }
        publishList()
    }

    // Eskiyenleri at, en yeni duyulan önce.
    private fun publishList() {
        val now = SystemClock.elapsedRealtime()
        _items.value = synchronized(lock) {
            heard.values.removeAll { now - it.lastSeenMs > STALE_MS }
            heard.values.sortedByDescending { it.lastSeenMs }
        }
    }

    /** En çok [maxBytes] UTF-8 baytlık önek; çok baytlı karakterler (vekil çiftler dahil) bölünmez. */
    private fun fit(text: String, maxBytes: Int): String {
        var end = 0
        var bytes = 0
        while (end < text.length) {
            val cp = text.codePointAt(end)
            val n = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            if (bytes + n > maxBytes) break
            bytes += n
            end += Character.charCount(cp)
        }
        return text.substring(0, end)
    }
}
