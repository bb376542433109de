package se.lornefen.darthvader.servers

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Stands for the app's check-in endpoint, which cannot be reached here. HTTP on 127.0.0.1,
 * ephemeral port; [url] is what the app saves as "general"/"checkin_url". Each POSTed body
 * (callsign, version, platform) is kept in [checkIns] and answered with the latest_version and
 * latest_url this server was started with.
 */
class CheckInServer(private val latestVersion: String, private val latestUrl: String) : Closeable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${http.address.address.hostAddress}:${http.address.port}/checkin.php"
    val checkIns = LinkedBlockingQueue<JSONObject>()

    init {
        http.createContext("/checkin.php") { ex ->
            runCatching {
                checkIns.put(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                val b = JSONObject().put("latest_version", latestVersion).put("latest_url", latestUrl).toString().toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.write(b)
            }
            ex.close()
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
