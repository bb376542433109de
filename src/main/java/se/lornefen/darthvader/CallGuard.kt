/*
 * Pauses the native DV audio path while the system reports a call, by turning audio-mode or
 * audio-focus changes into NativeCore.audioSetSuspended calls. start and stop share three fields,
 * and am doubles as the started flag: a second start is ignored and stop before start does
 * nothing. On S and later the mode listener feeds applyMode; earlier versions feed focusListener
 * callbacks instead. Both paths end in setSuspended, which also logs the reason.
 */
package se.lornefen.darthvader

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/** Suspend DV audio while a phone/VoIP call is up.
 *  On API 31+ we watch the system's audio MODE: ringtone, in-call or in-communication suspends.
 *  Pre-S we fall back to holding AUDIOFOCUS_GAIN and suspend on focus loss. Clearing
 *  on mode/focus un-suspends. */
object CallGuard {
    private var am: AudioManager? = null
    private var focusReq: AudioFocusRequest? = null
    private var modeListener: AudioManager.OnModeChangedListener? = null

    /**
     * LOSS_TRANSIENT_CAN_DUCK suspends just like a full loss instead of ducking; any other focus
     * value falls through the when and leaves the suspend state unchanged.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { fc ->
        when (fc) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> setSuspended(true, "focus loss $fc")
            AudioManager.AUDIOFOCUS_GAIN -> setSuspended(false, "focus gain")
        }
    }

    fun start(ctx: Context) {
        if (am != null) return
        val m = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am = m
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener = AudioManager.OnModeChangedListener { mode -> applyMode(mode) }
            // A failed registration is swallowed, but modeListener is still stored, so stop will
            // try to remove it.
            runCatching { m.addOnModeChangedListener(ctx.mainExecutor, listener) }
            modeListener = listener
            applyMode(m.mode)                       // catch a call already active at start
        } else {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs).setOnAudioFocusChangeListener(focusListener).build()
            focusReq = req
            // The returned grant result is ignored, so suspension changes only when focusListener
            // is called.
            runCatching { m.requestAudioFocus(req) }
        }
    }

    fun stop() {
        val m = am ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeListener?.let { l -> runCatching { m.removeOnModeChangedListener(l) } }
        } else {
            focusReq?.let { r -> runCatching { m.abandonAudioFocusRequest(r) } }
        }
        // Clearing am lets a later start run the full setup again.
        modeListener = null; focusReq = null; am = null
        runCatching { NativeCore.audioSetSuspended(false) }     // never stay suspended after teardown
    }

    private fun applyMode(mode: Int) {
        // Example: MODE_NORMAL after a call ends gives inCall false and resumes DV audio.
        val inCall = mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION ||
                mode == AudioManager.MODE_RINGTONE
        setSuspended(inCall, "mode=$mode")
    }

    private fun setSuspended(on: Boolean, why: String) {
        // A native failure is swallowed here so it cannot escape into the listener callback, and
        // the log line below is written even if the call failed.
        runCatching { NativeCore.audioSetSuspended(on) }
        Log.i("dvcore", "CallGuard: dv ${if (on) "SUSPENDED" else "resumed"} ($why)")
    }
}
