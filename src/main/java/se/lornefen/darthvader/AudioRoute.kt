package se.lornefen.darthvader

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Where call audio goes (speaker / earpiece / wired headset / USB / Bluetooth).
 *  Android ≥ 12 (API 31): uses AudioManager communication devices; older versions only toggle
 *  the speakerphone between Speaker and Earpiece. */
object AudioRoute {
    private fun am(ctx: Context) = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun labelFor(type: Int): String? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Headset"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth"
        else -> null
    }

    /** Available output routes (label + deviceType). */
    fun available(ctx: Context): List<Route> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return listOf(Route("Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                          Route("Earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
        }
        // Unlabelled device types are dropped. Types that share a label, such as wired headset and
        // headphones, collapse to the first one listed.
        return am(ctx).getAvailableCommunicationDevices()
            .mapNotNull { d -> labelFor(d.type)?.let { Route(it, d.type) } }
            .distinctBy { it.label }
    }

    /** Current comm device label, or null if there is none or it has no label. */
    fun current(ctx: Context): String? {
        val m = am(ctx)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return if (@Suppress("DEPRECATION") m.isSpeakerphoneOn) "Speaker" else "Earpiece"
        }
        return m.communicationDevice?.let { labelFor(it.type) }
    }

    /** Select a route by device type; the choice is persisted on success. */
    fun select(ctx: Context, type: Int): Boolean = runCatching {
        val m = am(ctx)
        var ok = true
        // Before API 31, types other than speaker and earpiece change nothing, yet ok stays true
        // and the type is still saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                @Suppress("DEPRECATION") m.isSpeakerphoneOn = false
            } else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                @Suppress("DEPRECATION") m.isSpeakerphoneOn = true
            }
        } else {
            m.mode = AudioManager.MODE_NORMAL
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                // Bluetooth is chosen by clearing the communication device rather than setting
                // one; ok stays true, so the type is persisted.
                m.clearCommunicationDevice()
            } else {
                val dev = m.getAvailableCommunicationDevices().firstOrNull { it.type == type }
                // False when no available device has this type, and then nothing is saved.
                ok = dev?.let { m.setCommunicationDevice(it) } ?: false
            }
        }
        if (ok) ctx.getSharedPreferences("audio", Context.MODE_PRIVATE).edit().putInt("route_type", type).apply()
        ok
    }.getOrDefault(false)

    /** Apply the persisted route (falling back to Speaker). Returns active label. */
    fun applySaved(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("audio", Context.MODE_PRIVATE)
        val routes = available(ctx)
        // -1 stands for no saved route. This falls back to the speaker, and if neither is
        // available nothing is selected.
        val want = routes.firstOrNull { it.type == prefs.getInt("route_type", -1) }
            ?: routes.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        want?.let { select(ctx, it.type) }
        // Reports "Speaker" whenever the current device has no label, even if no selection
        // happened.
        return current(ctx) ?: "Speaker"
    }
}
