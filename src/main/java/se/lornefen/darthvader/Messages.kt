/*
 * Posts incoming messages as system notifications, one per key not seen before. deliver is
 * synchronized so two callers cannot both treat a key as new. The seen set is kept in the "dv"
 * prefs, so keys stay skipped after restarts.
 */
package se.lornefen.darthvader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Incoming messages as notifications. Every key is posted once; the delivered keys are kept in
 * the "dv" prefs, so later polls and restarts skip them.
 */
object Messages {
    private const val CHANNEL_ID = "dv_messages"
    private const val SEEN = "seen_messages"

    /** items are (key, title, body). */
    @Synchronized
    fun deliver(ctx: Context, items: List<Triple<String, String, String>>) {
        val p = ctx.getSharedPreferences("dv", Context.MODE_PRIVATE)
        // Copied, since the set returned by getStringSet must not be modified in place. add
        // returns false for keys already present, which also drops a key repeated within one
        // batch.
        val seen = (p.getStringSet(SEEN, null) ?: emptySet()).toMutableSet()
        val fresh = items.filter { seen.add(it.first) }
        if (fresh.isEmpty()) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val openApp = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        for ((key, title, body) in fresh) {
            val n = Notification.Builder(ctx, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build()
            // The id is key.hashCode(), so two keys with the same hash replace each other's
            // notification.
            nm.notify(key.hashCode(), n)
        }
        p.edit().putStringSet(SEEN, seen).apply()
    }
}
