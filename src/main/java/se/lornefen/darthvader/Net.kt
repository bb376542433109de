package se.lornefen.darthvader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Nätverkshjälpare: mobil-detektion, RX-jitterbuffer styrning (manuell
 * eller auto) och proaktiv rebind vid nätbyte (NetworkCallback +
 * netBump efter kort settle).
 */
object Net {

    fun isMobile(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Counts as mobile only when cellular is the sole transport: cellular plus Wi-Fi or
        // Ethernet gives false, as does no active network or any exception.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } catch (_: Throwable) { false }

    /** Start-/manualinställningen. Fallback: äldre rx_jitter_wifi_ms. */
    const val JITTER_START_DEFAULT = 600

    fun rxJitterStart(ctx: Context): Int {
        val p = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
        // The older rx_jitter_wifi_ms key is read only when rx_jitter_ms is absent. With neither
        // key set, the start is 600 ms.
        return p.getInt("rx_jitter_ms", p.getInt("rx_jitter_wifi_ms", JITTER_START_DEFAULT))
    }

    /** Auto-sanering förvald PÅ. */
    fun rxJitterAuto(ctx: Context): Boolean =
        ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE).getBoolean("rx_jitter_auto", true)

    /** Applicera RX-jitter i motorn. Saknad pref →
     *  förvalt startläge + auto. */
    fun applyRxJitter(ctx: Context) {
        try {
            val ms = rxJitterStart(ctx)
            val auto = rxJitterAuto(ctx)
            Log.i("dvcore", "applyRxJitter: $ms ms, ${if (auto) "auto" else "manual"}")
            // Auto is set before the millisecond value, in the same order as before.
            NativeCore.audioSetRxJitterAuto(auto)
            NativeCore.audioSetRxJitterMs(ms)           // startpunkt/fast buffert
        } catch (_: Throwable) {}
    }

    @Volatile private var watching = false
    @Volatile private var lastNet: Network? = null
    @Volatile private var pendingBump: ScheduledFuture<*>? = null

    /** Skiftar default-nätet (t.ex. Wi-Fi→mobil): vänta kort på att
     *  det nya nätet satt sig och kör netBump, dvs proaktiv rebind. */
    fun startWatching(ctx: Context) {
        if (watching) return
        val app = ctx.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Seeds lastNet so the onAvailable the default-network callback delivers at registration
        // for the current network is not taken as a change.
        lastNet = try { cm.activeNetwork } catch (_: Throwable) { null }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // Rebinding to the network already recorded would only churn the links.
                if (n == lastNet) return          // samma nät återanslöts
                lastNet = n
                // A bump already running is allowed to finish. Only one that is still waiting is
                // dropped, so a burst of changes within 1.5 s yields one bump.
                pendingBump?.cancel(false)        // studsigt nät – bara sista slaget räknas
                pendingBump = netSettleExec.schedule({
                    applyRxJitter(app)
                    try { NativeCore.netBump() } catch (_: Throwable) {}
                    try { AprsIs.onNetworkChanged() } catch (_: Throwable) {}
                    try { Dapnet.onNetworkChanged() } catch (_: Throwable) {}
                    // EchoLink: återmelda online på det nya nätet.
                    thread(isDaemon = true) { try { echoReconnect(app) } catch (_: Throwable) {} }
                }, NET_SETTLE_MS, TimeUnit.MILLISECONDS)
            }
            // Forgetting the lost network lets the same network count as a change when it comes
            // back.
            override fun onLost(n: Network) { if (n == lastNet) lastNet = null }
        }
        // Stays false when registration throws, so a later call can try again.
        watching = try { cm.registerDefaultNetworkCallback(cb); true }
                   catch (_: Throwable) { false }
    }

    /** Återanslut EchoLink efter ett nätbyte (bara om kontot redan var
     *  inloggat innan — loggar aldrig in någon som inte ville ha det). */
    private fun echoReconnect(app: Context) {
        val online = try { NativeCore.echoOnlineState() } catch (_: Throwable) { "offline" }
        // Only a session that was online is brought back.
        if (online == "offline") return               // utloggad/ej inloggad
        val sp = app.getSharedPreferences("echolink", Context.MODE_PRIVATE)
        // Pågående QSO-motpart (om någon) ringas upp igen efter återinloggningen.
        val node = if (try { NativeCore.echoQsoState() } catch (_: Throwable) { 0 } != 0)
            (try { NativeCore.echoQsoPeer() } catch (_: Throwable) { "" }) else ""
        NativeCore.echoSetAccount(
            sp.getString("callsign", "")?.uppercase(Locale.ROOT)?.trim() ?: "",
            sp.getString("password", "") ?: "",
            sp.getString("description", "") ?: "",
            sp.getString("servers", "servers.echolink.org") ?: "servers.echolink.org")
        NativeCore.echoGoOnline()
        NativeCore.echoRefreshStations()
        if (node.isNotBlank()) NativeCore.echoConnectNode(node.trim())
    }

    /**
     * The delay before the bump.
     */
    private const val NET_SETTLE_MS = 1_500L

    // Egen daemon-tråd: settle+netBump+reconnect körs utanför main.
    // Enda tråden ger debounce i ordning.
    private val netSettleExec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "net-settle").apply { isDaemon = true }
    }
}
