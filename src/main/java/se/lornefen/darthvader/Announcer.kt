package se.lornefen.darthvader

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Talkgroup connect/disconnect announcer: spoken via TextToSpeech or played as a tone.
 * Pref-gated, on by default.
 */
object Announcer {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("audio", Context.MODE_PRIVATE)
    fun enabled(ctx: Context) = prefs(ctx).getBoolean("announce", true)
    fun setEnabled(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("announce", on).apply() }
    // Separate cues for connect / disconnect: off / beep / voice.
    fun connectMode(ctx: Context): String = prefs(ctx).getString("cue_connect", "voice") ?: "voice"
    fun disconnectMode(ctx: Context): String = prefs(ctx).getString("cue_disconnect", "beep") ?: "beep"
    fun setConnectMode(ctx: Context, m: String) { prefs(ctx).edit().putString("cue_connect", m).apply() }
    fun setDisconnectMode(ctx: Context, m: String) { prefs(ctx).edit().putString("cue_disconnect", m).apply() }
    fun cueVolume(ctx: Context): Int = prefs(ctx).getInt("cue_volume", 80).coerceIn(0, 100)
    fun setCueVolume(ctx: Context, v: Int) { prefs(ctx).edit().putInt("cue_volume", v.coerceIn(0, 100)).apply() }

    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    @Volatile private var pending: Pair<String, Bundle>? = null

    private fun init(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { st ->
            if (st == TextToSpeech.SUCCESS) {
                tts?.language = Locale.US   // announce talkgroup numbers in English
                // Set only when the engine starts successfully.
                ready = true
                // An announcement asked for while the engine was starting is spoken now.
                pending?.let { (text, params) -> tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "dv") }
                pending = null
            }
        }
    }

    fun say(ctx: Context, text: String) {
        init(ctx)
        // Cue volume 0–100 maps to TTS volume 0.0–1.0, so 80 gives 0.8.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, cueVolume(ctx) / 100f) }
        // The engine speaks nothing before its init ends, so the newest announcement waits for it.
        if (!ready) { pending = text to params; return }
        // QUEUE_FLUSH drops any announcement still queued, so only the newest one is spoken.
        try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "dv") } catch (_: Throwable) {}
    }

    /** Manual "test cue" button in Settings — plays the beep cue once. */
    fun testCue(ctx: Context, vol: Int = cueVolume(ctx)): Result<Unit> = beep(vol)

    /**
     * Splits into space-separated digits, so 2401 becomes "2 4 0 1".
     */
    private fun digits(n: Long): String = n.toString().toCharArray().joinToString(" ")

    // Re-announce throttle: a TG announced inside the window isn't announced again.
    private val lastConnectMs = HashMap<Long, Long>()
    /**
     * Kept apart from lastConnectMs so a recent connect cue never suppresses the disconnect cue
     * for the same TG.
     */
    private val lastDisconnectMs = HashMap<Long, Long>()
    /** Minutes a TG stays "already announced" for after the connection cycles. */
    fun announceWindowMin(ctx: Context): Int = prefs(ctx).getInt("announce_window_min", 15).coerceIn(0, 120)
    fun setAnnounceWindowMin(ctx: Context, m: Int) { prefs(ctx).edit().putInt("announce_window_min", m.coerceIn(0, 120)).apply() }
    private fun throttled(ctx: Context, map: HashMap<Long, Long>, tg: Long): Boolean {
        // 15 minutes gives 900000 ms, and a window of 0 turns throttling off.
        val win = announceWindowMin(ctx) * 60_000L
        if (win <= 0L) return false
        val now = System.currentTimeMillis(); val last = map[tg]
        if (last != null && now - last < win) return true
        // The timestamp is stored only when a cue goes out, so the window runs from the last
        // announcement, not the last attempt.
        map[tg] = now; return false
    }

    /** Fire-and-forget connect cue for this TG. Silent if disabled or within the re-announce window. */
    fun onConnect(ctx: Context, tg: Long) {
        // A TG of zero or below gets no connect cue.
        if (!enabled(ctx) || tg <= 0L) return
        if (throttled(ctx, lastConnectMs, tg)) return
        val vol = cueVolume(ctx)
        when (connectMode(ctx)) {
            "voice" -> say(ctx, "connected to talkgroup ${digits(tg)}")
            "beep" -> beep(vol)
            else -> {}                                    // off
        }
    }

    /** Fire-and-forget disconnect cue. Silent if disabled or within the re-announce window. */
    fun onDisconnect(ctx: Context, tg: Long) {
        if (!enabled(ctx)) return
        // With no TG the throttle is skipped and the generic "disconnected" cue plays.
        if (tg > 0 && throttled(ctx, lastDisconnectMs, tg)) return
        val vol = cueVolume(ctx)
        when (disconnectMode(ctx)) {
            "voice" -> if (tg > 0) say(ctx, "talkgroup ${digits(tg)} disconnected") else say(ctx, "disconnected")
            "beep" -> plomp(vol)
            else -> {}                                    // off
        }
    }

    /**
     * runCatching turns a ToneGenerator failure into a failed Result, which testCue passes back.
     */
    private fun beep(vol: Int): Result<Unit> = runCatching {
        // Volume 0 plays nothing; otherwise the value is clamped to ToneGenerator's 1–100 range.
        if (vol > 0) {
            val t = ToneGenerator(AudioManager.STREAM_MUSIC, vol.coerceIn(1, 100))
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            // Release waits 500 ms, past the 200 ms tone, so the tone is not cut short; the main
            // looper lets any thread call this.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { t.release() } }, 500)
        }
    }

    /** Distinct from [beep]: a different, longer tone ("plomp") used as the disconnect cue. */
    private fun plomp(vol: Int): Result<Unit> = runCatching {
        if (vol > 0) {
            val t = ToneGenerator(AudioManager.STREAM_MUSIC, vol.coerceIn(1, 100))
            t.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
            // Same pattern as beep: a 350 ms tone, released at 700 ms.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { t.release() } }, 700)
        }
    }
}
