package com.cysavik.laserdeck.ptt.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.cysavik.laserdeck.ptt.geo.Geodesy
import com.cysavik.laserdeck.ptt.geo.PositionAverager

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Dijital şerit metre: telefonun uydu alıcısıyla iki nokta işaretlenir.
 *
 * Her işaret [DWELL_MS] boyunca yeterince doğru fix'leri toplar ve
 * [PositionAverager] ile ortalar; en az [MIN_FIXES] fix yoksa işaret reddedilir.
 * İki işaret varken A→B mesafesi, yönü ve ± belirsizliği verilir.
 */
class GpsTape(
    private val context: Context,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {}
) {
    enum class Phase { OFF, NO_PERMISSION, GPS_OFF, SEARCHING, READY, MARKING }

    data class Mark(val lat: Double, val lon: Double, val sigmaM: Float, val fixes: Int, val atMs: Long)

    data class TapeState(
        val phase: Phase = Phase.OFF,
        val progress: Float = 0f,          // işaret çekiminde 0..1
        val fixAccuracyM: Float? = null,   // taze fix'in doğruluğu (m)
        val satsUsed: Int = 0,
        val satsTotal: Int = 0,
        val a: Mark? = null,
        val b: Mark? = null,
        /**
         * İŞARET A'DAN son fix'e canlı uzaklık ve belirsizliği. İki işaret
         * sonrası [meters]/[sigmaM] devralır.
         */
        val liveMeters: Float? = null,
        val liveSigmaM: Float? = null,
        val meters: Float = 0f,            // iki işaret tamam: A→B düz mesafe
        val sigmaM: Float = 0f,            // A→B ölçüm belirsizliği (±)
        val bearingDeg: Float = 0f,        // A→B azimut
        val gapMs: Long = 0L,              // iki işaret arasındaki süre
        val failed: String? = null,        // son işaret başarısızsa hata kodu
    ) {
        val done: Boolean get() = a != null && b != null
    }

    private val _state = MutableStateFlow(TapeState())
    val state: StateFlow<TapeState> = _state

    // --- Dışarıdan istek bayrakları ------------------------------------------
    @Volatile private var wanted = false       // kullanıcı "uydu al" dedi mi
    // Read once at construction; afterwards it is updated through setPermitted or by
    // startListening.
    @Volatile private var permitted = hasFinePermission()    // ACCESS_FINE_LOCATION verildi mi
    @Volatile private var visible = true       // görünür mü

    // --- Telefonun kendi uydu alıcısı --------------------------------------
    private val locationManager: LocationManager? = try {
        context.getSystemService(LocationManager::class.java)
    } catch (e: Throwable) { null }
    @Volatile private var listening = false

    // --- Kabul edilen son fix ve ortalayıcı ---------------------------------
    private val lock = Any()
    private val averager = PositionAverager()
    private var lastFix: Location? = null
    private var lastFixMs = 0L                  // elapsedRealtime

    @Volatile private var collecting = false
    @Volatile private var progress = 0f
    @Volatile private var satsUsed = 0
    @Volatile private var satsTotal = 0
    @Volatile private var failed: String? = null

    // --- İşaretler ve sonuç --------------------------------------------------
    @Volatile private var a: Mark? = null
    @Volatile private var b: Mark? = null
    @Volatile private var meters = 0f
    @Volatile private var sigmaM = 0f
    @Volatile private var bearingDeg = 0f
    @Volatile private var gapMs = 0L

    private var collectJob: Job? = null
    private var tickJob: Job? = null

    // --- Durum geçişleri -----------------------------------------------------

    /** Gerçek izin verildi/alındı. [start] niyeti gözetir: beklerken açılır. */
    fun setPermitted(fine: Boolean) {
        permitted = fine
        sync()
    }

    /** Görünür değilken alıcı kapanır. */
    fun setVisible(value: Boolean) {
        visible = value
        sync()
    }

    /** "Uydu al": niyeti kaydet; izin/görünürlük sağlanır sağlanmaz alıcı açılır. */
    fun start() {
        wanted = true
        failed = null
        sync()
    }

    /** "Kapat": alıcı durur, işaretler silinir. */
    fun stop() {
        wanted = false
        cancelCollect()
        clearMarks()
        failed = null
        sync()
    }

    /** "İşaretle": ilk basış A'yı, ikincisi B'yi ve uzaklığı verir; sonraki basış işaretleri siler. */
    fun mark() {
        if (collecting) return
        // A third press on a finished measurement clears both marks instead of starting a new
        // collection.
        if (a != null && b != null) { clearMarks(); failed = null; publish(); return }
        val fresh = synchronized(lock) {
            // A mark needs a fix accepted within FIX_TIMEOUT_MS. Without one the press fails at
            // once with FAIL_NO_FIX instead of waiting through the dwell.
            lastFix != null && SystemClock.elapsedRealtime() - lastFixMs <= FIX_TIMEOUT_MS
        }
        if (!listening || !fresh) {
            failed = FAIL_NO_FIX
            publish()
            return
        }
        beginCollect()
    }

    /** İşaretleri sil, yeniden başla. */
    fun reset() {
        cancelCollect()
        clearMarks()
        failed = null
        publish()
    }

    /** Çekimi iptal eder ve alıcıyı kapatır. */
    fun release() {
        // Unlike stop(), this keeps the marks and the wanted flag.
        collectJob?.cancel()
        stopListening()
    }

    // --- İçeriden ------------------------------------------------------------

    private fun hasFinePermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun gpsEnabled(): Boolean = try {
        // A missing LocationManager or any provider error counts as GPS off.
        locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    } catch (e: Throwable) { false }

    /** İstem × izin × görünürlük → alıcının açık olması gereken durum. */
    private fun sync() {
        // The receiver runs only when all three hold: the user asked, the screen is visible, and
        // fine permission is granted.
        val want = wanted && visible && permitted
        when {
            want && !listening -> startListening()
            !want && listening -> stopListening()
        }
        publish()
    }

    /** Konum güncellemelerini ve uydu durumu geri çağrısını açar. */
    private fun startListening() {
        val lm = locationManager ?: run { log("Şerit metre: bu cihazda konum servisi yok"); return }
        // Permission is checked again at the moment of use, because it can be revoked after
        // setPermitted; a missing permission flips the flag so publish shows NO_PERMISSION.
        if (!hasFinePermission()) { permitted = false; return }
        try {
            // 500 ms aralıklı, mesafe eşiği olmadan
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0f, listener, Looper.getMainLooper())
            // listening is set only after requestLocationUpdates succeeds, so a failed request
            // leaves sync free to try again on the next state change.
            listening = true
        } catch (e: Throwable) {
            log("Şerit metre: alıcı açılamadı: ${e.message}")
            return
        }
        registerGnss(lm)
        // Clears any fix left from an earlier session, so mark() stays rejected until a new fix
        // arrives on this session.
        synchronized(lock) { lastFix = null; lastFixMs = 0L }
        startTick()
        log("Şerit metre: uydu alıcısı açık")
    }

    /** Uydu sayımı için GNSS durum geri çağrısını bağlar; başarısızlık yok sayılır. */
    private fun registerGnss(lm: LocationManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.registerGnssStatusCallback(context.mainExecutor, gnssCallback)
            } else {
                lm.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
            }
            gnssRegistered = true
        } catch (e: Throwable) {
            // durum sayımı opsiyoneldir; koordinat akışı bundan bağımsızdır
        }
    }

    // Tracks the GNSS callback separately from listening, because its registration may fail while
    // location updates still run.
    @Volatile private var gnssRegistered = false

    private fun stopListening() {
        val lm = locationManager
        if (listening) {
            listening = false
            try { lm?.removeUpdates(listener) } catch (e: Throwable) {}
            log("Şerit metre: uydu alıcısı kapalı")
        }
        if (gnssRegistered) {
            gnssRegistered = false
            try { lm?.unregisterGnssStatusCallback(gnssCallback) } catch (e: Throwable) {}
        }
        tickJob?.cancel(); tickJob = null
        satsUsed = 0; satsTotal = 0
        synchronized(lock) { lastFix = null; lastFixMs = 0L }
        // Çekim yarıda kaldıysa kısmi ortalamadan işaret konmaz.
        if (collecting) { cancelCollect(); failed = FAIL_TOO_FEW }
    }

    private fun startTick() {
        tickJob?.cancel()
        // The tick republishes every 250 ms, so the phase moves to SEARCHING when fixes stop
        // arriving, even with no listener callbacks.
        tickJob = scope.launch(Dispatchers.IO) {
            // Fix gelmese de durumu (fix tazeliği) düzenli aralıkla yeniden yayınla.
            while (isActive) {
                delay(TICK_MS)
                publish()
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        override fun onProviderEnabled(provider: String) { publish() }
        override fun onProviderDisabled(provider: String) { publish() }
        @Deprecated("Eski API; yalnızca API 26–28 uyumluluğu için")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /** Yalnızca kullanılan ve toplam uydu sayısı için. */
    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var used = 0
            // satsUsed counts only satellites that contributed to the current fix; satsTotal
            // counts all that are reported.
            for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) used++
            satsUsed = used
            satsTotal = status.satelliteCount
        }
    }

    private fun onFix(location: Location) {
        // Doğruluğu bilinmeyen veya bayat fix'leri ele.
        if (!location.hasAccuracy()) return
        // Fix age is measured on the elapsed-realtime clock, so wall-clock changes cannot make a
        // fix look fresh. A fix older than MAX_FIX_AGE_MS is dropped before it can refresh
        // lastFixMs.
        val fixAgeMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        if (fixAgeMs > MAX_FIX_AGE_MS) return
        synchronized(lock) {
            lastFix = location
            lastFixMs = SystemClock.elapsedRealtime()
            // yalnızca yeterince doğru fix'ler ortalamaya girer
            if (collecting && location.accuracy <= MAX_FIX_ACCURACY_M) {
                averager.add(location.latitude, location.longitude, location.accuracy)
            }
        }
        publish()
    }

    private fun beginCollect() {
        synchronized(lock) { averager.clear() }
        failed = null
        progress = 0f
        collecting = true
        collectJob?.cancel()
        collectJob = scope.launch(Dispatchers.IO) {
            val start = SystemClock.elapsedRealtime()
            while (isActive && SystemClock.elapsedRealtime() - start < DWELL_MS) {
                // progress runs 0 to just under 1 over DWELL_MS and is refreshed about every 120
                // ms for the progress bar.
                progress = (SystemClock.elapsedRealtime() - start).toFloat() / DWELL_MS
                publish()
                delay(120)
            }
            // A cancelled job never finishes, so stop(), reset() or stopListening() during the
            // dwell leave no mark.
            if (isActive) finishCollect()
        }
    }

    private fun cancelCollect() {
        collectJob?.cancel()
        collectJob = null
        collecting = false
        progress = 0f
    }

    private fun finishCollect() {
        val result = synchronized(lock) {
            // collecting is cleared under the same lock onFix uses, so no fix is added after the
            // result is taken.
            collecting = false
            averager.result(MIN_FIXES)
        }
        // With fewer than MIN_FIXES accepted fixes the averager yields null and the mark is
        // rejected. An existing A is kept, so a retry still measures from A.
        if (result == null) {
            failed = FAIL_TOO_FEW
            publish()
            return
        }
        val mark = Mark(result.lat, result.lon, result.sigmaM, result.count, SystemClock.elapsedRealtime())
        val aMark = a
        if (aMark == null) {
            a = mark
            log("Şerit metre A: ±${fmt(mark.sigmaM)} m, ${mark.fixes} fix, saçılım ${fmt(result.scatterM)} m")
        } else {
            val sep = Geodesy.inverse(aMark.lat, aMark.lon, mark.lat, mark.lon)
            // Belirsizlikler karesel toplanır; A ile B arası STALE_BASELINE_MS
            // içindeyse SHORT_BASELINE_GAIN ile küçültülür.
            val gapMs = mark.atMs - aMark.atMs
            val shortBaseline = gapMs <= STALE_BASELINE_MS
            meters = sep.meters.toFloat()
            // A and B sigmas add in quadrature, then shrink by SHORT_BASELINE_GAIN when the gap is
            // short. Example: 3 m and 4 m give 5 m, or 3.5 m within ten minutes.
            sigmaM = sqrt(aMark.sigmaM * aMark.sigmaM + mark.sigmaM * mark.sigmaM) *
                (if (shortBaseline) SHORT_BASELINE_GAIN else 1f)
            bearingDeg = sep.bearingDeg.toFloat()
            this.gapMs = gapMs
            b = mark
            log("Şerit metre A→B: ${fmt(meters)} m ±${fmt(sigmaM)} m, yön ${bearingDeg.toInt()}°")
        }
        publish()
    }

    private fun clearMarks() {
        a = null; b = null
        meters = 0f; sigmaM = 0f; bearingDeg = 0f; gapMs = 0L
    }

    private fun publish() {
        val now = SystemClock.elapsedRealtime()
        val (fix, fixFresh) = synchronized(lock) {
            val f = lastFix
            // Freshness is decided against the same `now` for lastFix and lastFixMs, read together
            // under the lock so they cannot come from different fixes.
            f to (f != null && now - lastFixMs <= FIX_TIMEOUT_MS)
        }
        // Order sets precedence: OFF beats NO_PERMISSION, which beats GPS_OFF, then MARKING, then
        // SEARCHING. A mark in progress shows MARKING even if fixes have gone stale.
        val phase = when {
            !wanted -> Phase.OFF
            !permitted -> Phase.NO_PERMISSION
            !gpsEnabled() -> Phase.GPS_OFF
            collecting -> Phase.MARKING
            !fixFresh -> Phase.SEARCHING
            else -> Phase.READY
        }
        val aMark = a
        // Live distance is shown only between marks A and B and only with a fresh fix. Its sigma
        // combines A's sigma with the raw fix accuracy, with no baseline gain.
        val live = aMark != null && b == null && fixFresh && fix != null
        _state.value = TapeState(
            phase = phase,
            progress = if (collecting) progress else 0f,
            fixAccuracyM = if (fixFresh) fix?.accuracy else null,
            satsUsed = satsUsed,
            satsTotal = satsTotal,
            a = aMark,
            b = b,
            liveMeters = if (live)
                Geodesy.inverse(aMark!!.lat, aMark.lon, fix!!.latitude, fix.longitude).meters.toFloat()
            else null,
            liveSigmaM = if (live)
                sqrt(aMark!!.sigmaM * aMark.sigmaM + fix!!.accuracy * fix.accuracy)
            else null,
            meters = meters,
            sigmaM = sigmaM,
            bearingDeg = bearingDeg,
            gapMs = gapMs,
            failed = failed,
        )
    }

    private fun fmt(v: Float): String = String.format("%.1f", v)

    companion object {
        const val DWELL_MS = 8_000L
        const val MIN_FIXES = 4                 // bundan az fix varsa işaret reddedilir
        // Fixes worse than this still count as fresh but never enter the average.
        const val MAX_FIX_ACCURACY_M = 12f      // daha kötü doğruluklu fix ortalamaya girmez
        /** Bundan eski fix'ler atılır. */
        const val MAX_FIX_AGE_MS = 3_000L
        /** A ile B arası bundan kısaysa [SHORT_BASELINE_GAIN] uygulanır. */
        const val STALE_BASELINE_MS = 600_000L
        const val SHORT_BASELINE_GAIN = 0.7f
        /** Kabul edilen son fix bu kadardan eskiyse "uydu yok" sayılır. */
        const val FIX_TIMEOUT_MS = 5_000L
        private const val TICK_MS = 250L
        const val FAIL_TOO_FEW = "az"           // yetersiz fix
        const val FAIL_NO_FIX = "fix"           // taze fix yok
    }
}
