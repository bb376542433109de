package se.lornefen.darthvader

/** "host:port" as the links and Dapnet.config split it; a blank port leaves the host alone. */
fun joinHostPort(host: String, port: String): String =
    if (port.isBlank()) host.trim() else "${host.trim()}:${port.trim()}"
