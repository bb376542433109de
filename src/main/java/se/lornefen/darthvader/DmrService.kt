package se.lornefen.darthvader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/** Keeps the DMR (MMDVM) links alive when darthvader isn't on screen. One
 *  foreground service and one CPU wake lock; several masters can be up at
 *  once.
 *
 *  The partial wake lock is held while any link is up and released once the
 *  last link drops. */
class DmrService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Empty when the extra is missing. For a stop, empty means stop every link.
        val server = intent?.getStringExtra(EXTRA_SERVER).orEmpty()

        // A stop returns before startForeground, because stop() uses startService, not
        // startForegroundService.
        if (intent?.action == ACTION_STOP) {
            stopLink(server, startId)
            return START_NOT_STICKY
        }

        // Must run on this thread before the worker starts. A service launched with
        // startForegroundService has to call startForeground promptly or the system kills it.
        startForegroundCompat(server)
        // Later starts reuse the lock already held, so one lock covers every link.
        acquireWakeLock()

        // Firmware load + dmrStart off the main thread.
        thread(name = "dmr-start") {
            // Hand the vocoder firmware images to the native core; failures are ignored.
            runCatching {
                // Firmware is handed over on every start. If loading fails, dmrStart still runs.
                val fw = assets.open("vocoder_fw/md380fw.img").use { it.readBytes() }
                val ram = assets.open("vocoder_fw/md380ram.img").use { it.readBytes() }
                NativeCore.dmrSetVocoderFirmware(fw, ram)
            }
            // A sticky restart delivers a null intent, so then every field takes its default: port
            // 62031, colour code 1, jitter 120 ms, empty host.
            NativeCore.dmrStart(
                server = server,
                host = intent?.getStringExtra(EXTRA_HOST).orEmpty(),
                port = intent?.getIntExtra(EXTRA_PORT, 62031) ?: 62031,
                peerId = intent?.getLongExtra(EXTRA_PEER_ID, 0L) ?: 0L,
                password = intent?.getStringExtra(EXTRA_PASSWORD).orEmpty(),
                callsign = intent?.getStringExtra(EXTRA_CALLSIGN).orEmpty(),
                software = intent?.getStringExtra(EXTRA_SOFTWARE).orEmpty()
                    .ifBlank { "MMDVM_darthvader" },
                version = intent?.getStringExtra(EXTRA_VERSION).orEmpty()
                    .ifBlank { "20260917_darthvader" },
                duplexMmdvm = intent?.getBooleanExtra(EXTRA_DUPLEX, false) ?: false,
                colorCode = intent?.getIntExtra(EXTRA_COLORCODE, 1) ?: 1,
                ts1Tg = intent?.getLongExtra(EXTRA_TS1, 0L) ?: 0L,
                ts2Tg = intent?.getLongExtra(EXTRA_TS2, 0L) ?: 0L,
                rxJitterMs = intent?.getIntExtra(EXTRA_JITTER, 120) ?: 120,
            )
            // Runs only after dmrStart returns on this worker thread.
            ChainStore.push(applicationContext, "DMR", server)
            // Talkgroup cue: TS2's TG, else TS1's (Announcer skips a link without one).
            val tg = intent?.getLongExtra(EXTRA_TS2, 0L)?.takeIf { it > 0 } ?: intent?.getLongExtra(EXTRA_TS1, 0L) ?: 0L
            linkTgs[server] = tg
            Announcer.onConnect(applicationContext, tg)
        }

        return START_STICKY
    }

    override fun onDestroy() {
        NativeCore.dmrStopAll()
        releaseWakeLock()
        super.onDestroy()
    }

    /** Stop one link (or all), off the main thread; drop the foreground state
     *  and wake lock once no link is left. */
    private fun stopLink(server: String, startId: Int) {
        thread(name = "dmr-stop") {
            if (server.isNotBlank()) NativeCore.dmrStop(server) else NativeCore.dmrStopAll()
            linkTgs.remove(server)?.let { Announcer.onDisconnect(applicationContext, it) }
            // Checked after the stop on the same thread. While any link remains, or a later start
            // (a newer startId) is still bringing one up, the service and the wake lock stay.
            if (NativeCore.dmrConnectedCount() == 0 && stopSelfResult(startId)) {
                releaseWakeLock()
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "darthvader:dmr").apply {
            // Not reference counted, so one release frees the lock however many starts acquired
            // it.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseWakeLock() {
        // release() can throw if the lock is no longer held, so the failure is swallowed and the
        // field is cleared anyway.
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        wakeLock = null
    }

    private fun startForegroundCompat(server: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is reused as is, so changes to these settings do not reach installs
        // that already have it.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID, "Link (silent)", NotificationManager.IMPORTANCE_MIN
            ).apply {
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            }
            nm.createNotificationChannel(ch)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            // Generic title, not a specific server name: several links can
            // be up at once.
            .setContentTitle("darthvader")
            .setContentText("Running")
            .setSmallIcon(android.R.drawable.stat_sys_headset)
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        // The typed startForeground overload exists only from Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else startForeground(NOTIF_ID, n)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "dv_link_silent"
        private const val NOTIF_ID = 1
        private const val ACTION_STOP = "se.lornefen.darthvader.STOP"
        private const val EXTRA_SERVER = "server"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_PEER_ID = "peerId"
        private const val EXTRA_PASSWORD = "password"
        private const val EXTRA_CALLSIGN = "callsign"
        private const val EXTRA_SOFTWARE = "software"
        private const val EXTRA_VERSION = "version"
        private const val EXTRA_DUPLEX = "duplex"
        private const val EXTRA_COLORCODE = "colorCode"
        private const val EXTRA_TS1 = "ts1"
        private const val EXTRA_TS2 = "ts2"
        private const val EXTRA_JITTER = "rxJitterMs"
        /** The TG each link was started with, for its disconnect cue. */
        private val linkTgs = java.util.concurrent.ConcurrentHashMap<String, Long>()

        fun start(
            ctx: Context, server: String, host: String, port: Int, peerId: Long,
            password: String, callsign: String, software: String, version: String,
            duplex: Boolean, colorCode: Int, ts1Tg: Long, ts2Tg: Long, rxJitterMs: Int,
        ) {
            val intent = Intent(ctx, DmrService::class.java).apply {
                putExtra(EXTRA_SERVER, server); putExtra(EXTRA_HOST, host)
                putExtra(EXTRA_PORT, port); putExtra(EXTRA_PEER_ID, peerId)
                putExtra(EXTRA_PASSWORD, password); putExtra(EXTRA_CALLSIGN, callsign)
                putExtra(EXTRA_SOFTWARE, software); putExtra(EXTRA_VERSION, version)
                putExtra(EXTRA_DUPLEX, duplex); putExtra(EXTRA_COLORCODE, colorCode)
                putExtra(EXTRA_TS1, ts1Tg); putExtra(EXTRA_TS2, ts2Tg)
                putExtra(EXTRA_JITTER, rxJitterMs)
            }
            // Uses plain startService below Android O.
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** Stop one link; the service stops itself once the last link is down. */
        fun stop(ctx: Context, server: String) {
            ctx.startService(
                Intent(ctx, DmrService::class.java).apply {
                    action = ACTION_STOP; putExtra(EXTRA_SERVER, server)
                }
            )
        }
    }
}
