package com.cysavik.laserdeck.ptt.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Drives the ringer: an incoming call's ring + vibrate, an outgoing call's ringback tone, and the
 * remote's busy tone. Reads the phone's ringer mode live, so silent/vibrate are honoured.
 */
class Ringer(private val context: Context) {

    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var ringtone: Ringtone? = null
    @Volatile private var tone: ToneGenerator? = null
    @Volatile private var vibrator: Vibrator? = null
    @Volatile private var looping = false

    /** Start the incoming-call ring + vibrate (respects silent/vibrate ringer modes). */
    fun startIncoming() {
        // Clears any previous ring, tone, vibration and pending restart so only one alert sounds
        // at a time.
        stop()
        // With no audio manager available, falls back to normal mode, so both ring and vibrate are
        // tried.
        val mode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching {
                val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
                // Below P the ringtone plays once, so the looping flag and a one-second restart
                // loop keep it ringing until stop().
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    looping = true
                    scheduleRingtoneRestart()
                }
            }
        }
        // Vibrates in both normal and vibrate modes; silent mode gets neither sound nor buzz.
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            runCatching {
                vibrator = resolveVibrator()?.also { v ->
                    // Repeat a 700 ms buzz every ~1.6 s, indefinitely (from index 0).
                    v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 900), 0))
                }
            }
        }
    }

    /** Ringback tone for a placing call. */
    fun startOutgoing() {
        stop()
        runCatching {
            // Runs with no duration, so the ringback keeps sounding until stop() is called.
            tone = ToneGenerator(AudioManager.STREAM_MUSIC, 60).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }
    }

    /** Brief busy tone. */
    fun playBusy() {
        stop()
        runCatching {
            tone = ToneGenerator(AudioManager.STREAM_MUSIC, 60).apply {
                // Plays for 1500 ms and then goes silent by itself; the generator is only released
                // on the next stop().
                startTone(ToneGenerator.TONE_SUP_BUSY, 1500)
            }
        }
    }

    fun stop() {
        looping = false
        // Drops every pending restart posted to this handler; the handler is used for nothing
        // else.
        handler.removeCallbacksAndMessages(null)
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { tone?.stopTone() }
        runCatching { tone?.release() }
        tone = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }

    // Pre-P has no Ringtone.setLooping, so restart the ringtone every second while it is still
    // supposed to be ringing.
    private fun scheduleRingtoneRestart() {
        handler.postDelayed({
            // Checks the flag first so a restart already queued when stop() ran cannot start the
            // ring again.
            if (!looping) return@postDelayed
            runCatching { if (ringtone?.isPlaying == false) ringtone?.play() }
            scheduleRingtoneRestart()
        }, 1_000L)
    }

    private fun resolveVibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
        }
}
