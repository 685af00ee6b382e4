package com.cysavik.laserdeck.ptt.ranging

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.cysavik.laserdeck.ptt.ble.BleRadio
import com.cysavik.laserdeck.ptt.protocol.LinkFrame
import com.cysavik.laserdeck.ptt.protocol.LinkProtocol
import com.cysavik.laserdeck.ptt.transport.FrameTransport
import com.cysavik.laserdeck.ptt.transport.TransportState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.pow
import kotlin.random.Random

// Mesafe ölçümünün başarısızlık nedeni kodları.

const val FAIL_NO_SIGNAL = "sinyal"

/**
 * These codes are compared as plain strings, so changing a value breaks any code matching on it.
 */
const val FAIL_TOO_FEW = "az"

const val FAIL_UNSTABLE = "kararsiz"

/**
 * RSSI-menzil sorumlusu — el sıkışma + iki yönlü ölçüm + kalibrasyon.
 *
 * ÖLÇÜM MATEMATİĞİ
 *   RSSI(d) = A − 10·n·log10(d)  ⇒  d = 10^((A − RSSI)/(10n))
 *   A = 1 metredeki RSSI (kalibrasyon). n: 2 açık alan … 4 engelli.
 *
 * EL SIKIŞMA PROTOKOLÜ
 *   - Link kurulunca HELLO(token, tx) yayınlanır, sonra aralıklarla tekrarlanır.
 *   - token = 32-bit rastgele kimlik. Karşı HELLO alınca sharedToken = my ^ remote
 *     üretilir; yöne bakmadan iki telefon da AYNI değeri üretir (XOR simetrik).
 *   - Radyo YALNIZCA shared token bilinince açılır.
 *   - Kaçırılan HELLO? Seyrek tekrar (10 sn) telafi eder.
 *
 * İKİ YÖNLÜ ÖLÇÜM
 *   Her cihaz kendi taramasının yumuşatılmış RSSI'sini 500 ms'de bir RSSI_REPORT
 *   olarak linke yollar. Alan cihaz iki değeri ortalar → tek yönlü sapmalar telafi olur.
 *
 * KALİBRASYON (≈8 sn, ~1 m mesafede KALİBRASYON basılır)
 *   A_ref ölçülür, iki yönün ortalanmış hali karşı cihazın adresine göre kaydedilir.
 */
class RangingCoordinator(
    private val context: Context,
    private val radio: BleRadio,
    private val transport: FrameTransport,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = { android.util.Log.d("RSSI-Range", it) },
) {
    companion object {
        private const val TAU_S = 1.2            // ~8 sn'de ~%100 yetişme
        private const val TREND_TAU_S = 3.0      // mesafe türevinde yumuşama
        private const val TREND_DEADBAND = 0.25f // ±0.25 m/s altı "sabit" sayılır (yalpa elemesi)
        private const val SIGNAL_TIMEOUT_MS = 5_000L
        private const val AUDIO_COOLDOWN_MS = 3_000L
        private const val HELLO_FAST_ATTEMPTS = 5
        private const val HELLO_RETRY_FAST_MS = 2_000L
        private const val HELLO_RETRY_SLOW_MS = 10_000L
        private const val REPORT_PERIOD_MS = 500L
        private const val DIAG_PERIOD_MS = 5_000L
        private const val MEASURE_MS = 10_000L
        private const val CALIBRATE_MS = 8_000L
        private const val MIN_REMOTE_SAMPLES = 8
        private const val SIGMA_DB = 5.0
    }

    /* ── izin ──────────────────────────────────────────────────────────────── */
    @Volatile private var permitted = false

    /* ── çift kayıtlı / denetimli caihazlar ───────────────────────────────── */
    @Volatile private var peerAddress: String? = null

    /* ── el sıkışma ─────────────────────────────────────────────────────────── */
    @Volatile private var myToken: Int = 0
    @Volatile private var sharedToken: Int? = null
    @Volatile private var enabled = false
    /** Karşı cihazın son HELLO token'ı — değişimini tespit için. */
    @Volatile private var lastPeerToken: Int? = null

    /* ── menzil / kalibrasyon durumu ───────────────────────────────────────── */
    // Karşı txPower link'ten (HELLO / RSSI_REPORT) geldiyse o kullanılır; gelmeden
    // önce onLocalSample ilandaki txPower'ı (127 = bilinmiyor hariç) geçici alır.
    // Hiç bilinmiyorsa varsayılan −7 dBm kullanılır.
    @Volatile private var remoteTxFromLink = false

    private val lock = Any()
    private val recent = ArrayDeque<Int>()
    private var remoteTxPower = -7
    private var localSmoothed: Double? = null
    private var remoteSmoothed: Double? = null
    private var localTs = 0L
    private var remoteTs = 0L
    private var lastSampleMs = 0L
    private var lastLocalUpdateMs = 0L
    /** RSSI zaman damgaları (2 sn) — hız paneli için anlık örnek/sn. */
    private val sampleTimes = ArrayDeque<Long>()

    @Volatile private var audioActive = false
    private var cooldownJob: Job? = null

    /* ── ölçüm toplama (ölçüm modunda yerel + karşı örnekler) ─────────────── */
    private val measureSamples = mutableListOf<Double>()
    private val measureRemoteSamples = mutableListOf<Double>()
    @Volatile private var measuring = false
    @Volatile private var measuringForCalibration = false
    private var measureJob: Job? = null
    private val calibrationStore = RangeCalibration(context)

    /* ── çıkış akışları ─────────────────────────────────────────────────────── */
    private val _estimate = MutableStateFlow(RangeEstimate())
    val estimate: StateFlow<RangeEstimate> = _estimate
    private val _measure = MutableStateFlow(Measurement())
    val measure: StateFlow<Measurement> = _measure
    private val _calibration = MutableStateFlow(calibrationStore.load(null))
    val calibration: StateFlow<RangeCalibration.Calibration> = _calibration

    /** Sistem BLE ranging servisi mevcut mu? (Android 16+, SDK ≥ 36). */
    val hardwareRangingAvailable: Boolean by lazy {
        // runCatching covers any throw from getSystemService, giving false instead of an
        // exception.
        Build.VERSION.SDK_INT >= 36 && runCatching {
            context.getSystemService("ranging") != null
        }.getOrDefault(false)
    }

    private var loopJob: Job? = null
    private var helloJob: Job? = null
    private var lastDiagMs = 0L

    init {
        // This runs on the radio's callback thread. Samples whose token differs from the current
        // sharedToken are ignored, including every sample before the handshake, when sharedToken
        // is null.
        radio.onRadarSample = { token, rssi, tx ->
            val sT = sharedToken
            if (sT != null && token == sT) onLocalSample(rssi, tx)
        }

        // Gelen çerçeveler ve link durumu ayrı akışlardan dinlenir.
        scope.launch(Dispatchers.IO) {
            transport.incoming.collect { handleIncoming(it) }
        }
        scope.launch(Dispatchers.IO) {
            transport.state.collect { state ->
                if (state is TransportState.Connected) onLinkUp() else onLinkDown()
            }
        }
    }

    /** İzin değişimi: ilan/tarama yalnızca bu true iken açılabilir. */
    fun setPermitted(value: Boolean) {
        permitted = value
        if (value && enabled) startRadio()
        publish()
    }

    /** Ses sırasında tarama geçici duraklatılır
     *  (ses bittikten AUDIO_COOLDOWN_MS sonra radyo otomatik geri döner). */
    fun setAudioActive(active: Boolean) {
        // Repeated calls with the same value are ignored, so a pending cooldown is not reset.
        if (audioActive == active) return
        audioActive = active
        cooldownJob?.cancel()
        if (active) {
            radio.setScanning(BleRadio.Owner.RADAR, false)
            publish()
        } else {
            cooldownJob = scope.launch {
                delay(AUDIO_COOLDOWN_MS)
                // Checked again after the delay, since audio may have restarted during the
                // cooldown.
                if (!audioActive) startRadio()
            }
        }
    }

    /* ── ölçüm / kalibrasyon ──────────────────────────────────────────────── */

    fun startMeasurement() = beginCollect(forCalibration = false)
    fun startCalibration() = beginCollect(forCalibration = true)

    fun cancelMeasurement() {
        measureJob?.cancel()
        measuring = false
        _measure.value = Measurement()
    }

    private fun beginCollect(forCalibration: Boolean) {
        // A second start while measuring is ignored. cancelMeasurement must be called first.
        if (measuring) return
        // Collection only starts while the estimate is LIVE. Otherwise FAIL_NO_SIGNAL is set at
        // once.
        if (_estimate.value.state != RangeEstimate.State.LIVE) {
            _measure.value = Measurement(failed = FAIL_NO_SIGNAL)
            return
        }
        synchronized(lock) { measureSamples.clear(); measureRemoteSamples.clear() }
        measuring = true
        measuringForCalibration = forCalibration
        _measure.value = Measurement(running = true, calibrating = forCalibration)
        val window = if (forCalibration) CALIBRATE_MS else MEASURE_MS
        measureJob?.cancel()
        measureJob = scope.launch(Dispatchers.IO) {
            delay(window)
            // measuring is cleared before finishCollect copies the lists, so no sample arrives
            // mid-copy.
            measuring = false
            finishCollect(forCalibration)
        }
    }

    private fun finishCollect(forCalibration: Boolean) {
        val local: List<Double>; val remote: List<Double>
        synchronized(lock) {
            local = ArrayList(measureSamples); remote = ArrayList(measureRemoteSamples)
        }
        // Fewer than 20 local samples in the window is reported as FAIL_TOO_FEW and nothing is
        // stored.
        if (local.size < 20) {
            _measure.value = Measurement(failed = FAIL_TOO_FEW); return
        }
        if (forCalibration) {
            val addr = peerAddress
            val refLocal = calibrationStore.estimateRef(local)
            // Calibration is stored per peer address, so it cannot be saved without a connected
            // address.
            if (addr == null || refLocal == null) {
                _measure.value = Measurement(failed = FAIL_UNSTABLE); return
            }
            // Kalibrasyon bir metreye oturtur; kaydedilen refDbm sonraki
            // mesafe hesaplarında referans olarak kullanılır.
            val refRemote = upperHalfMean(remote)
            // With no remote peak, combineTwoWay returns the local reference alone, so calibration
            // still succeeds one-way.
            val ref = combineTwoWay(refLocal, refRemote)
            calibrationStore.save(addr, ref, local.size)
            _calibration.value = calibrationStore.load(addr)
            _measure.value = Measurement(
                calibrated = true, done = true
            )
            log("Radar kalibre edildi: 1 m = ${"%.1f".format(ref)} dBm" +
                (if (refRemote != null) " (iki yönlü)" else " (tek yönlü)"))
            return
        }
        // Sabitlenmiş referans + n ile mesafe; iki yönün medyanları birleştirilir
        val cal = _calibration.value
        // This is the upper median, index size/2. It is used instead of a mean so that brief
        // dropouts do not shift the result.
        val localMed = local.sorted()[local.size / 2]
        // Remote samples count only when there are at least MIN_REMOTE_SAMPLES. Otherwise the
        // result is one-way and uses the local median alone.
        val remoteMed = if (remote.size >= MIN_REMOTE_SAMPLES) remote.sorted()[remote.size / 2] else null
        val blended = combineTwoWay(localMed, remoteMed)
        val ref = referenceDbm(cal)
        val d = distanceFor(ref, blended, cal.n)
        // Güven aralığı: kalibre → ±3.5 dBm, değilse ±5 dBm
        val k = 10.0.pow((if (cal.calibrated) 3.5 else SIGMA_DB) / (cal.n * 10.0))
        _measure.value = Measurement(
            done = true,
            meters = d.toFloat(),
            low = (d / k).toFloat(),
            high = (d * k).toFloat(),
            calibrated = cal.calibrated,
        )
    }

    /* ── yardımcılar ──────────────────────────────────────────────────────── */

    /** Yukarı yarının (en güçlü örnekler) ortalaması — sıçramaya dayanıklı tepe. */
    private fun upperHalfMean(values: List<Double>): Double? {
        if (values.size < MIN_REMOTE_SAMPLES) return null
        val sorted = values.sorted()
        // Drops the weaker half, keeping the upper half including the middle element when the
        // count is odd, and averages it. The strongest samples approximate the line-of-sight
        // level.
        return sorted.drop(sorted.size / 2).average()
    }

    private fun combineTwoWay(local: Double, remote: Double?): Double =
        remote?.let { (local + it) / 2.0 } ?: local

    /** Aktif referans dBm'sini hesapla — kalibre ise A_ref, değilse varsayılan
     *  1 m baseline'ı + her iki txPower'ı birleştir. */
    private fun referenceDbm(cal: RangeCalibration.Calibration): Double =
        if (cal.calibrated) cal.refDbm
        else (radio.localTxPower + remoteTxPower) / 2.0 - 1.0 + RangeCalibration.DEFAULT_REF_DBM

    /* ── el sıkışma + radyo döngüsü (link olaylarından beslenir) ───────── */

    private fun onLinkUp() {
        enabled = true
        peerAddress = (transport.state.value as? TransportState.Connected)?.address
        _calibration.value = calibrationStore.load(peerAddress)
        // A fresh random token on each link-up yields a new sharedToken, so stale advertisements
        // from an earlier session do not match.
        myToken = Random.nextInt()
        lastPeerToken = null
        // Clearing lastPeerToken makes the first HELLO of the new session count as new, so it
        // triggers a reply.
        sharedToken = null
        startHelloLoop()
        startLoop()
    }

    private fun sendHello() {
        val t = myToken
        // The token goes out little-endian, low byte first, followed by the local txPower byte.
        // handleIncoming expects exactly this 5-byte layout.
        send(LinkProtocol.TYPE_RANGE_HELLO, byteArrayOf(
            (t and 0xff).toByte(), ((t shr 8) and 0xff).toByte(),
            ((t shr 16) and 0xff).toByte(), ((t shr 24) and 0xff).toByte(),
            radio.localTxPower.toByte(),
        ))
    }

    /** HELLO'yu tekrarla: ilk HELLO_FAST_ATTEMPTS denemede kısa aralıkla, el
     *  sıkışma canlıysa ya da denemeler bitince seyrek (HELLO_RETRY_SLOW_MS).
     *
     *  HELLO_FAST_ATTEMPTS denemede de yanıt (sharedToken) yoksa günlüğe TEK
     *  seferlik "karşı sürüm eski olabilir" uyarısı düşer — arıza sessiz kalmasın. */
    private fun startHelloLoop() {
        helloJob?.cancel()
        helloJob = scope.launch(Dispatchers.IO) {
            var attempts = 0
            while (isActive && enabled) {
                sendHello()
                attempts++
                val handshakeLive = sharedToken != null &&
                    (SystemClock.elapsedRealtime() - lastSampleMs) < SIGNAL_TIMEOUT_MS
                // The equality check makes this warning fire at most once per loop start.
                if (attempts == HELLO_FAST_ATTEMPTS && sharedToken == null) {
                    log("Radar: el sıkışma yanıtı yok — karşı sürüm eski olabilir")
                }
                // Fast 2 s retries cover the first HELLO_FAST_ATTEMPTS sends only. After that, or
                // once the handshake is live, the interval is 10 s.
                val wait = if (handshakeLive || attempts >= HELLO_FAST_ATTEMPTS)
                    HELLO_RETRY_SLOW_MS else HELLO_RETRY_FAST_MS
                delay(wait)
            }
        }
    }

    private fun onLinkDown() {
        enabled = false
        sharedToken = null
        lastPeerToken = null; remoteTxFromLink = false
        helloJob?.cancel(); helloJob = null
        radio.setRadarToken(null)
        radio.setScanning(BleRadio.Owner.RADAR, false)
        loopJob?.cancel(); loopJob = null
        cooldownJob?.cancel(); cooldownJob = null
        // The smoothing and trend state is reset so the next link starts fresh rather than
        // blending with old readings.
        synchronized(lock) {
            recent.clear(); sampleTimes.clear()
            localSmoothed = null; remoteSmoothed = null
            trendMeters = null; speed = 0f
        }
        _estimate.value = RangeEstimate(state = RangeEstimate.State.OFF)
    }

    private fun handleIncoming(frame: LinkFrame) {
        when (frame.type) {
            LinkProtocol.TYPE_RANGE_HELLO -> {
                // At least 5 bytes are needed: a 4-byte token followed by 1 byte of txPower.
                if (frame.payload.size < 5) return
                val peerToken = LinkProtocol.readMsgId(frame.payload) ?: return
                // Byte 4 is the peer's txPower as a signed byte, the same value sendHello writes
                // from radio.localTxPower.
                remoteTxPower = frame.payload[4].toInt()
                remoteTxFromLink = true
                // Both phones compute the same value because XOR is symmetric: A xor B equals B
                // xor A. The radar filter in init only accepts samples carrying this token, so a
                // token mismatch silences ranging without any error.
                val newShared = myToken xor peerToken
                sharedToken = newShared
                // The reply HELLO is sent only for a token not seen before. Repeated HELLOs from
                // the same peer do not trigger replies, so two phones cannot ping-pong frames
                // endlessly.
                if (peerToken != lastPeerToken) {
                    lastPeerToken = peerToken
                    // Yeni karşı token: karşı taraf da bizim token'ı alsın diye HELLO ile yanıtla.
                    sendHello()
                    log("Radar: el sıkışma tamam")
                }
                startRadio()
            }
            LinkProtocol.TYPE_RANGE_REPORT -> {
                // The payload is 2 bytes: the sender's smoothed RSSI, clamped to -127..0, then its
                // txPower. reportToPeer builds this layout.
                if (frame.payload.size < 2) return
                val dBm = frame.payload[0].toInt()
                remoteTxPower = frame.payload[1].toInt()
                remoteTxFromLink = true
                synchronized(lock) {
                    // The peer value is already smoothed by the sender, so it is stored as-is.
                    // remoteTs lets publish drop it once it is older than SIGNAL_TIMEOUT_MS.
                    remoteSmoothed = dBm.toDouble(); remoteTs = SystemClock.elapsedRealtime()
                    if (measuring) measureRemoteSamples.add(dBm.toDouble())
                }
            }
        }
    }

    private fun startRadio() {
        // The radio is never turned on before a sharedToken exists, and never while not permitted
        // or with the link down.
        val st = sharedToken ?: return
        if (!permitted || !enabled) return
        radio.setRadarToken(st)
        // During audio the token is still set but scanning stays off. setAudioActive's cooldown
        // restarts it.
        if (!audioActive) radio.setScanning(BleRadio.Owner.RADAR, true)
    }

    private fun onLocalSample(rssi: Int, tx: Int) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // Karşı txPower link'ten gelmediyse ilandaki değeri al;
            // 127 (bilinmiyor) atlanır, son değer korunur.
            if (!remoteTxFromLink && tx != 127) remoteTxPower = tx
            // Anlık sıçramalar ortadan kalksın diye son 5 içinde medyan + üstel yumuşatma (τ)
            recent.addLast(rssi); while (recent.size > 5) recent.removeFirst()
            // This is the median of up to 5 recent readings. For example, -60, -90, -61, -62, -59
            // gives -60, and the single -90 spike is discarded.
            val med = recent.sorted()[recent.size / 2].toDouble()
            val s = localSmoothed
            // For exponential smoothing with a time constant, alpha is 1 − e^(−dt/TAU_S). With dt
            // = 0.5 s, alpha is about 0.34, so 34% of the gap to the median closes per sample. The
            // coercion to at least 1 ms avoids a zero step.
            localSmoothed = if (s == null) med
            else s + (1.0 - kotlin.math.exp(-((now - lastLocalUpdateMs).coerceAtLeast(1)
                    / 1000.0) / TAU_S)) * (med - s)
            lastLocalUpdateMs = now
            localTs = now
            lastSampleMs = now
            if (measuring) measureSamples.add(med)
            // anlık örnek/sn (son 2 sn penceresi — hız paneli için)
            sampleTimes.addLast(now)
            // Timestamps older than 2 s are dropped, so sampleTimes.size divided by 2 gives
            // samples per second in publish.
            while (sampleTimes.isNotEmpty() && now - sampleTimes.first() > 2_000L) {
                sampleTimes.removeFirst()
            }
        }
    }

    private fun startLoop() {
        loopJob?.cancel()
        loopJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The isActive check after the delay keeps a cancelled loop from doing one more
                // pass.
                delay(REPORT_PERIOD_MS); if (!isActive) break
                if (!audioActive) startRadio()
                radio.heartbeat()
                reportToPeer()
                publish()
            }
        }
    }

    private fun reportToPeer() {
        val s: Double
        synchronized(lock) {
            s = localSmoothed ?: return
            // Nothing is reported once the local reading is older than SIGNAL_TIMEOUT_MS, so the
            // peer falls back to its own one-way value.
            if (SystemClock.elapsedRealtime() - localTs > SIGNAL_TIMEOUT_MS) return
        }
        send(LinkProtocol.TYPE_RANGE_REPORT, byteArrayOf(
            s.toInt().coerceIn(-127, 0).toByte(), radio.localTxPower.toByte(),
        ))
    }

    private fun publish() {
        val now = SystemClock.elapsedRealtime()
        if (!BleRadio.supported()) {
            _estimate.value = RangeEstimate(state = RangeEstimate.State.UNSUPPORTED); return
        }
        if (!enabled) { _estimate.value = RangeEstimate(state = RangeEstimate.State.OFF); return }
        if (!permitted) {
            _estimate.value = RangeEstimate(state = RangeEstimate.State.NO_PERMISSION); return
        }
        val l: Double?; val r: Double?; val rate: Int
        synchronized(lock) { l = localSmoothed; r = remoteSmoothed; rate = sampleTimes.size }
        val localAge = now - lastSampleMs
        // With no fresh local sample, the state is PAUSED during audio and NO_SIGNAL otherwise.
        // ageMs stays 0 until a first sample has been seen.
        if (l == null || localAge > SIGNAL_TIMEOUT_MS) {
            _estimate.value = RangeEstimate(
                state = if (audioActive) RangeEstimate.State.PAUSED
                        else RangeEstimate.State.NO_SIGNAL,
                ageMs = if (lastSampleMs == 0L) 0L else localAge,
            )
            // 5 sn'de bir teşhis: sinyal neden yok? (sessiz kalmasın)
            if (!audioActive && now - lastDiagMs > DIAG_PERIOD_MS) {
                // The diagnostic log is rate-limited to once per DIAG_PERIOD_MS.
                lastDiagMs = now
                log("Radar teşhis: el-sıkışma=${if (sharedToken != null) "tamam" else "BEKLİYOR"} " +
                    "ilan=${if (radio.isAdvertising()) "açık" else "KAPALI"} " +
                    "tarama=${if (radio.isScanning()) "açık" else "KAPALI"} " +
                    "karşı-rapor=${if (r != null && now - remoteTs < SIGNAL_TIMEOUT_MS) "geliyor" else "yok"}")
            }
            return
        }

        val cal = _calibration.value
        // Fusion happens only while the peer report is fresh. Otherwise the local one-way RSSI is
        // used.
        val useFused = r != null && now - remoteTs < SIGNAL_TIMEOUT_MS
        val rssi = if (useFused) (l + r!!) / 2.0 else l
        val ref = referenceDbm(cal)
        val mid = distanceFor(ref, rssi, cal.n)   // sabit referans, anlık sinyal
        updateTrend(mid, now)
        // Güven aralığı: kalibre → ±5 dBm, değilse ±7 dBm
        val dbmRange = if (cal.calibrated) 5.0 else 7.0
        // The band is multiplicative: with 5 dB and n = 2, k = 10^0.25 ≈ 1.78. So 10 m shows as
        // 5.6..17.8 m.
        val k = 10.0.pow(dbmRange / (cal.n * 10.0))
        _estimate.value = RangeEstimate(
            meters = mid.toFloat(),
            low = (mid / k).toFloat(),
            high = (mid * k).toFloat(),
            closingSpeed = speed,
            trend = when {
                // Negative speed means distance is shrinking. Speeds within ±TREND_DEADBAND count
                // as HOLDING.
                speed < -TREND_DEADBAND -> RangeEstimate.Trend.CLOSING
                speed > TREND_DEADBAND -> RangeEstimate.Trend.OPENING
                else -> RangeEstimate.Trend.HOLDING
            },
            zone = RangeEstimate.zoneFor(mid.toFloat()),
            sampleHz = rate / 2.0f, // 2 sn'lik pencere → örnek/sn
            state = if (audioActive) RangeEstimate.State.PAUSED else RangeEstimate.State.LIVE,
            ageMs = localAge,
        )
    }

    /** RSSI → mesafe (m). d = 10^((ref − rssi) / (10 n)). */
    private fun distanceFor(refDbm: Double, rssi: Double, n: Double): Double {
        // Example: with ref -55, rssi -75 and n = 2, exp is 20/20 = 1, giving 10 m. The result is
        // always clamped to 0.5..60 m.
        val exp = (refDbm - rssi) / (10.0 * n)
        return 10.0.pow(exp).coerceIn(0.5, 60.0)
    }

    /** Mesafe türevinden hızı 1. dereceden filtreleriz. */
    private var trendMeters: Double? = null
    private var trendTs = 0L
    private var speed = 0f
    private fun updateTrend(meters: Double, now: Long) {
        val prev = trendMeters
        val lastTs = trendTs
        // The first call only seeds the state. Speed stays 0 until a second point gives a dt.
        if (prev == null || lastTs == 0L) {
            trendMeters = meters; trendTs = now; speed = 0f; return
        }
        val dt = (now - lastTs).coerceAtLeast(1).toDouble() / 1000.0
        // The trend is filtered twice: an exponential filter on distance with TREND_TAU_S, then a
        // 0.7/0.3 blend on speed. This steadies the trend arrow against RSSI jitter.
        val alpha = 1.0 - kotlin.math.exp(-dt / TREND_TAU_S)
        val smoothed = prev + alpha * (meters - prev)
        val raw = ((smoothed - prev) / dt).toFloat()
        speed = speed * 0.7f + raw * 0.3f
        // Speeds under 0.02 m/s are snapped to zero so the displayed value does not drift.
        if (kotlin.math.abs(speed) < 0.02f) speed = 0f
        trendMeters = smoothed
        trendTs = now
    }

    private fun send(type: Int, payload: ByteArray) {
        transport.send(LinkFrame(type, 0, payload))
    }

    fun release() {
        loopJob?.cancel(); cooldownJob?.cancel(); helloJob?.cancel()
        radio.setRadarToken(null)
        radio.setScanning(BleRadio.Owner.RADAR, false)
    }
}
